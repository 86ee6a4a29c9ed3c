package com.nordeto.zendayaalbumtop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share. A screen shows the header and its track list, which its own
 * playlist service loads from the screen's saved file, or expands from the sample arrays and saves
 * when there is none. A tap reads the track's tags on a worker thread while dialog 3 shows; the
 * screen's own helpers then fill dialog 2, whose button downloads the track into the cache.
 */
abstract class AudioPlaylistActivity extends Activity {
	// How long the tags may take before the screen's fallback shows the item's own fields.
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

	private final String servicePrefix;
	private final Class<? extends Service> playlistService;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;
	private BroadcastReceiver playlistReceiver;

	// The item of dialog 2, the text of its fields, and the fallback of the read still pending.
	private AudioItem selectedItem;
	private String fieldsText = "";
	private Runnable pendingFallback;

	AudioPlaylistActivity(String servicePrefix, Class<? extends Service> playlistService) {
		this.servicePrefix = servicePrefix;
		this.playlistService = playlistService;
	}

	// The screen's own playlist service and helpers.
	abstract Intent createLoadIntent(String filename);
	abstract void setCurrentPlaylist(Playlist playlist);
	abstract Playlist getCurrentPlaylist();
	abstract TrackInfoListener createTrackInfoListener(AudioItem item);
	abstract Runnable createFallback(AudioItem item);
	abstract Runnable createFailure();
	abstract Downloader.DownloadCallback createDownloadCallback(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView trackList = findViewById(R.id.track_list);
		trackList.setAdapter(trackTitles);
		trackList.setOnItemClickListener((parent, view, position, id) -> readTrackInfo(tracks.get(position)));

		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
					expandSamplePlaylist();
				} else {
					showTracks(getCurrentPlaylist());
				}
			}
		};
		IntentFilter filter = new IntentFilter(servicePrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(servicePrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(servicePrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		endTrackInfoRequest();
		super.onDestroy();
	}

	private String playlistFilename() {
		return getClass().getSimpleName() + ".playlist";
	}

	/**
	 * Sets the screen's base playlist as current and has the service expand it from the sample
	 * arrays, then save it to the screen's file. The extras are the same for all six services.
	 */
	private void expandSamplePlaylist() {
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		Intent expand = new Intent(servicePrefix + "action.EXPAND", null, this, playlistService);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_files);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_titles);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_descriptions);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_track_types);
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, playlistFilename());
		expand.putExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	private void showTracks(Playlist playlist) {
		tracks.clear();
		trackTitles.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
			for (AudioItem item : playlist.tracks) {
				trackTitles.add(item.title);
			}
		}
	}

	/**
	 * Shows dialog 3 while the item's tags are read on a worker thread. The result goes to the
	 * screen's listener, a failure to its failure runnable, and its fallback runs when no result
	 * has come in time. Whichever comes first ends the request, so the others are dropped.
	 */
	private void readTrackInfo(final AudioItem item) {
		endTrackInfoRequest();
		final TrackInfoListener listener = createTrackInfoListener(item);
		final Runnable failure = createFailure();
		final Runnable fallback = createFallback(item);
		selectedItem = item;
		pendingFallback = fallback;
		showDialog(3);
		handler.postDelayed(fallback, TRACK_INFO_TIMEOUT_MILLIS);
		new Thread(() -> {
			try {
				final TrackInfo trackInfo = TrackInfo.read(item.url);
				handler.post(() -> {
					if (pendingFallback == fallback) {
						listener.onTrackInfo(trackInfo);
					}
				});
			} catch (RuntimeException e) {
				handler.post(() -> {
					if (pendingFallback == fallback) {
						endTrackInfoRequest();
						failure.run();
					}
				});
			}
		}).start();
	}

	/**
	 * Ends the pending read of track info, so that neither its fallback nor a late result runs.
	 */
	final void endTrackInfoRequest() {
		if (pendingFallback != null) {
			handler.removeCallbacks(pendingFallback);
			pendingFallback = null;
		}
	}

	/**
	 * Puts the fields into dialog 2, formatted by the screen's own string.
	 */
	final void showFields(int format, String... fields) {
		fieldsText = getString(format, (Object[]) fields);
	}

	/**
	 * Gets dialog 2 ready for the selected item: the next showDialog(2) builds it afresh.
	 */
	final void prepareFieldsDialog() {
		removeDialog(2);
	}

	/**
	 * Tells the user where the downloaded file is, or why the download failed.
	 */
	final void showDownloadResult(AudioItem item, ItemResult result, String failure) {
		String text = result.downloaded
				? getString(R.string.download_saved, item.title, result.path)
				: getString(R.string.download_failed, item.title, failure);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		if (id == 2) {
			final AudioItem item = selectedItem;
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(fieldsText)
					.setPositiveButton(R.string.download, (dialog, which) ->
							Downloader.download(this, item.url, createDownloadCallback(item)))
					.create();
		}
		return super.onCreateDialog(id);
	}
}
