/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. It also stores a status name in private shared preferences,
 * which the static helpers read so other components can check progress without binding.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. EXPAND and SAVE work on the static
 * lastPlaylist, which is set by a successful load, by an expansion or by setLastPlaylist, so one
 * of these must happen first. CANCEL is handled in onStartCommand on the main thread, where it can
 * reach the loader or expander that the worker is using.
 */
package com.nordeto.zendayaalbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Every outgoing broadcast uses one of these actions with CATEGORY_DEFAULT, so receivers must
	 * register for that category as well as the action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys use a prefix without the Audio472455 segment, so they do not start with
	 * getPrefix(); callers and receivers must use these exact strings.
	 */
	private static final String EXTRA_STATUS = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_LOAD = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.action.CANCEL";

	/**
	 * Honoured only when the intent's filename extra is not an empty string; a missing filename
	 * still reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and only to true, so once a cancel arrives every later intent
	 * handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives the service instance, which may be destroyed and recreated between
	 * requests.
	 */
	private static Playlist lastPlaylist;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age disables the staleness check, because loadPlaylist applies it only when the
		// maximum age is greater than zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, fails to load or the load is cancelled. Each
	 * case except cancellation sets its own status here; a cancelled load leaves LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel this load
		// while it is running.
		loader = new Playlist.PlaylistLoader();

		PlaylistStatus new_status;

		try {
			// The time is taken before load(), so the age is measured from the start of the
			// request.
			long curr_timestamp = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// For example, with the one-day default of 86400000 ms and a loader timestamp
				// 90000000 ms before the request, the age exceeds the limit and the file is STALE.
				// A timestamp later than the request gives a negative age, which is also treated
				// as stale.
				long milliseconds_since_last_modified = curr_timestamp - loader.timestamp;
				if (max_age_milliseconds > 0
						&& (milliseconds_since_last_modified < 0 ||
						milliseconds_since_last_modified > max_age_milliseconds)) {
					// The current playlist is too old. Don't load it.
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		catch (FileNotFoundException fnf_e) {
			new_status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			new_status = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(new_status);

		return playlist;
	}

	/**
	 * Returns the manager status last stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager",
				Context.MODE_PRIVATE);

		// The key is absent until setStatus has run at least once, and UNKNOWN is returned in that
		// case.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Action names, broadcast names and the shared preferences file name all begin with this
	 * string.
	 */
	public static String getPrefix() {
		return "com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist last_playlist) {
		lastPlaylist = last_playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist covers a SAVE request made before any load or expansion set
		// lastPlaylist.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a loader stored in the field lets a cancel request reach the
		// save as well.
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broad_intent = new Intent();

			broad_intent.setAction(BROADCAST_PLAYLIST_SAVED);
			broad_intent.addCategory(Intent.CATEGORY_DEFAULT);
			broad_intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broad_intent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored status is updated before
	 * this method returns and the next step of the request runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.nordeto.zendayaalbumtop.Audio472455.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because the broadcast carries the current status as
	 * its only explanation of the error.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broad_intent = new Intent();

		broad_intent.setAction(BROADCAST_ERROR);
		broad_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broad_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broad_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) broad_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broad_intent);
	}

	/**
	 * Returns the playlist that was last loaded or expanded.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Indicates whether a playlist expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the field, so it works from any component that has a
		// context.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curr_status = getStatus(context);

		return (curr_status == PlaylistStatus.LOADING ||
				curr_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curr_status = getStatus(context);

		return (curr_status == PlaylistStatus.SAVING ||
				curr_status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader or expander that is still at work, unless the
		// playlist is being saved.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked so that anyone polling sees the request
				// as started.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day; createLoadIntent passes 0 to disable
				// the check.
				final long max_age_milliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loaded_playlist = loadPlaylist(filename, max_age_milliseconds);

					// Cancellation takes priority over the result, so a playlist loaded just
					// before a cancel is discarded and not stored in lastPlaylist. An expander
					// left cancelled by an earlier request also leads to this branch.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loaded_playlist != null) {
							Intent broad_intent = new Intent();

							broad_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							broad_intent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = loaded_playlist;
							broad_intent.putExtra(EXTRA_FILENAME, filename);
							broad_intent.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);
							broadcastManager.sendBroadcast(broad_intent);
						}
						else {
							Intent broad_intent = new Intent();

							broad_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broad_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broad_intent.putExtra(EXTRA_STATUS, status.name());
							broad_intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broad_intent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist expanded_playlist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so the whole expansion works on one playlist even if lastPlaylist is
				// replaced meanwhile.
				Playlist playlist = lastPlaylist;

				if (playlist != null) {
					final String playlist_id = playlist.id;
					// Zero is used when an extra is missing, so the caller must supply all four
					// array resource ids.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources resources = getResources();

						if (resources != null) {
							// Assigned before expand() runs so onStartCommand can cancel it. The
							// metadata is copied from the source playlist because the constructor
							// takes only the id and title.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							final String[] files = resources.getStringArray(files_res_id);
							final String titles[] = resources.getStringArray(titles_res_id);
							final String descriptions[] = resources.getStringArray(descriptions_res_id);
							final String track_types[] = resources.getStringArray(track_types_res_id);

							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;

							expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
						}
					}

					// The expander is null when resources were unavailable, and then the result
					// decides between success and error.
					if (expander == null || !expander.isCancelled()) {
						if (expanded_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded_playlist);

							Intent broad_intent = new Intent();

							broad_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broad_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers that call getLastPlaylist
							// get the expanded playlist.
							lastPlaylist = expanded_playlist;
							broad_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(broad_intent);

							// Save the expanded playlist if requested.
							if (save_after_expanding) {
								// The EXPANDED status is overwritten by SAVING and then by SAVED
								// or ERROR_SAVING, and a SAVED broadcast follows the EXPANDED one.
								savePlaylist(expanded_playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
					else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Cancel a running load or save.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
