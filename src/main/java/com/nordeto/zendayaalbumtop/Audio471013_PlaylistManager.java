/*
 * Runs playlist load, expand, save and cancel requests for callers and reports each outcome
 * through local broadcasts. Each request moves a PlaylistStatus that is kept both in a field and
 * in shared preferences, so the static isLoading, isExpanding and isSaving checks can read it
 * through any ContextWrapper. The loaded or expanded playlist sits in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist. Expand works on whatever that field holds and
 * fails with ERROR_EXPANDING when it is null. Cancel is handled in onStartCommand, on the main
 * thread, by flagging the loader or expander that the worker thread checks afterwards.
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

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * getSimpleName makes this "com.nordeto.zendayaalbumtop.Audio471013.PlaylistManager.", the
	 * namespace for actions and broadcasts.
	 */
	private static final String PREFIX = "com.nordeto.zendayaalbumtop." + Audio471013.class.getSimpleName() + ".PlaylistManager.";

	// Actions this IntentService can perform
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Local broadcast events
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras that can be passed to the IntentService
	static final String EXTRA_PREFIX = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix without the class name, so they differ from the action and
	 * broadcast names.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// The current playlist
	private static Playlist currentPlaylist;

	// The status of the current playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Objects used for playlist operations being performed
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and flagged from the main thread in onStartCommand and
	 * onDestroy, hence volatile; also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so every broadcast below can use it.
	 */
	private LocalBroadcastManager localBroadcaster;

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}

	/**
	 * Callers can rebuild the private names from this, e.g. getActionPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the last persisted status, which may have been written by an earlier run of the
	 * service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		//Return value if status in shared preferences otherwise return unknown
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.replace(".action.", ""), Context.MODE_PRIVATE);
		// The preferences file name is ACTION_PREFIX with ".action." removed, giving
		// "com.nordeto.zendayaalbumtop.Audio471013.PlaylistManager". valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		return (prefs != null) && prefs.contains("STATUS")
				? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Requests run one at a time, in arrival order, on the IntentService worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flagged by onStartCommand, or on the loader or on an earlier
					// expander, wins over any loaded result and reports CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						// A null playlist means the load was stale, not found or failed; the
						// NOT_LOADED broadcast carries the status, such as STALE, that
						// loadPlaylist set.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);

							return;
						}

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcast);

						return;
					}

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy, so the whole expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null) {
					String playlistId = expandablePlaylist.id;
					// Each id must name a string array; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so a cancel arriving in
							// onStartCommand can reach it mid-expand.
							expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Most attributes stay the same for an expanded playlist
							expander.description = expandablePlaylist.description;
							expander.language = expandablePlaylist.language;
							expander.category = expandablePlaylist.category;
							expander.artwork = expandablePlaylist.artwork;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel during expand takes priority over the built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before the static field
						// changes and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(broadcast);

						// Saving happens in the same request after the EXPANDED broadcast, moving
						// the status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// already running in onHandleIntent; the queued CANCEL intent itself does nothing there.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is skipped while SAVING, since savePlaylist reuses the loader field for the
		// save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The age is taken from a time read before loading. With maxAgeMillis 86400000, a playlist
	 * stamped 90000000 ms earlier is STALE and null is returned; a future timestamp (negative age)
	 * is STALE too; a maxAgeMillis of 0 skips the check. A cancelled loader leaves the status at
	 * LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// If the playlist is older than the maximum allowed age we'll ignore it
				long timestamp = now - loader.timestamp;
				if ((maxAgeMillis > 0) && ((timestamp < 0) || (timestamp > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told on the worker thread, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// FileNotFoundException is caught first because it is an IOException; every other
			// IOException maps to ERROR_LOADING.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to save and replaces the one from any earlier
			// load.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				// A failed save falls through to the ERROR_SAVING status and the error broadcast
				// below.
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus from any component sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so it can be read through readStatus
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.replace(".action.", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcast);
	}
}
