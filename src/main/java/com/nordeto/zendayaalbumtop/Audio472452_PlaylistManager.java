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

/**
 * This class manages the loading, saving and expanding of Playlists.
 */
public class Audio472452_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread in onHandleIntent and read or changed from onStartCommand and
	 * onDestroy on the main thread, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later load or expand handled by this
	 * instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status;
	
	/**
	 * Static so it outlives the service instance, which is destroyed once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
    /**
     * Status is persisted here under the key "STATUS", so other components can read it through
     * readStatus without a service instance.
     */
    private static final String PREFS_NAME = "com.nordeto.zendayaalbumtop.Audio472452.PlaylistManager";
    
    private static final String ACTION_PREFIX = "com.nordeto.zendayaalbumtop.Audio472452.PlaylistManager.";
    
    private static final String EXTRA_PREFIX = "com.nordeto.zendayaalbumtop.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /** The action that is broadcast when a Playlist is loaded. */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /** The action that is broadcast when a Playlist is not loaded. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /** The action that is broadcast when a Playlist is expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /** The action that is broadcast when a Playlist is saved. */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /** The action that is broadcast when the status goes to one of the ERROR_XXX or CANCELLED values. */
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    
    /**
     * Creates an Intent to load a playlist from a file.
     * 
     * @param context Application context
     * @param filename The file to load.
     * @see #readStatus(ContextWrapper)
     * @return The intent that should be passed to {@link #startService(Intent)}.
     */
	static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns the age check off. Without this extra, onHandleIntent defaults to
    	// one day (24*60*60*1000 = 86,400,000 ms).
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
    /**
     * Attempts to load the playlist from the specified file.
     * 
     * @param filename The file to load.
     * @param maxAgeMillisecs The maximum age, calculated from {@link System#currentTimeMillis()} minus the loader's timestamp, of a playlist that will be loaded. Not checked if zero or negative.
     * @return The playlist, or <code>null</code> if the playlist could not be loaded within the time constraints, or if the process was cancelled.
     * 
     * @see #createLoadIntent(Context, String)
     * @see #readStatus(ContextWrapper)
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		try {
			// Age is measured from when loading began, not from when it finished.
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel returns without setting a status; a failure leaves ERROR_LOADING, and
			// the NOT_LOADED broadcast carries it.
			if (loader.isCancelled() || loader.isFailed()) {
				// Cancelled or failed while loading.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: start 10,000 and timestamp 4,000 give an age of 6,000 ms. A negative
			// age means a timestamp in the future and is rejected as STALE.
			final long duration = startTime - loader.timestamp; // Age of the loaded data.
			// With maxAgeMillisecs <= 0, any age is accepted, including a negative one.
			if (maxAgeMillisecs <= 0 || (!(duration < 0) && duration <= maxAgeMillisecs)) {
				// Within the maximum age. Now try to construct the Playlist.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			else {
				newStatus = PlaylistStatus.STALE;
			}
		} 
		catch (final FileNotFoundException fnf) { // File may not exist.
			newStatus = PlaylistStatus.NOT_FOUND;
		} 
		catch (final IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Leaves STALE, NOT_FOUND or ERROR_LOADING behind, and the caller sends that value in
		// the NOT_LOADED broadcast.
		setStatus(newStatus);
		return playlist;
	}
	
	/**
	 * Returns the status which is set when loading, saving or expanding a Playlist. 
	 * 
	 * @param context Context
	 * @return The status, or {@link PlaylistStatus#UNKNOWN} if it could not be read.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current Playlist instance.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or no playlist, gives ERROR_SAVING and an ACTION_ERROR broadcast.
	 * This replaces the loader field, so a later cancel targets the save loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent bcastIntent = new Intent();
		    bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    bcastIntent.putExtra(EXTRA_FILENAME, filename); 
		    broadcastManager.sendBroadcast(bcastIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it rather than the preferences.
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit(); 
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				edit.commit();
			}
		}
	}
	
	/**
	 * Callers must call setStatus first; the broadcast carries the current status field. Filename
	 * and ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcastIntent = new Intent();
	    bcastIntent.setAction(ACTION_ERROR);
	    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Returns the playlist currently loaded or <code>null</code> if no playlist has yet been loaded.
	 * @return The playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is being expanded, or false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, not an instance field, so any component can call it.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist is being loaded or expanded, or false otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist is being saved or expanded, or false otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts depend on this; onHandleIntent always runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before validation, so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Check whether loading was cancelled.
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (newPlaylist == null) {
				final Intent bcastIntent = new Intent();
			    bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    bcastIntent.putExtra(EXTRA_STATUS, status.name()); 
			    bcastIntent.putExtra(EXTRA_FILENAME, filename); 
			    broadcastManager.sendBroadcast(bcastIntent);
				return;
			} 
			
			// Playlist loaded. Notify all interested parties.
			final Intent bcastIntent = new Intent();
		    bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
		    // playlist.
		    setCurrentPlaylist(newPlaylist);
		    bcastIntent.putExtra(EXTRA_FILENAME, filename); 
		    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    broadcastManager.sendBroadcast(bcastIntent);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				// Cannot expand without a loaded Playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// All four IDs are required: 0 is not a valid resource ID, and getStringArray throws
			// Resources.NotFoundException for it.
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is only possible with a non-empty filename.
			final boolean savePlaylist = !"".equals(filename);
			final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			}
			else {
				final Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the ID, title and metadata of the current one.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					final String[] files = res.getStringArray(files_res_id);
					final String[] titles = res.getStringArray(titles_res_id);
					final String[] descriptions = res.getStringArray(descriptions_res_id);
					final String[] track_types = res.getStringArray(track_types_res_id);
					this.expander.description = playlist.description;
					this.expander.language = playlist.language;
					this.expander.category = playlist.category;
					this.expander.artwork = playlist.artwork;
					newPlaylist = this.expander.expand(files, titles, descriptions, track_types).build();
				}
			}
			// A cancelled expander wins over any result it built.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} 
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				final Intent bcastIntent = new Intent();
			    bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Replaced before the broadcast so receivers read the expanded playlist.
			    setCurrentPlaylist(newPlaylist);
			    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    broadcastManager.sendBroadcast(bcastIntent);
				// Save the expanded Playlist if requested.
				if (savePlaylist && saveAfterExpanding) {
					// Runs on the same worker thread after the EXPANDED broadcast. Status moves on
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			} 
			else {
				// Failed to expand the playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// A cancel that reaches the queue finds the earlier work already finished.
			; // Nothing to do here. Handled in #onStartCommand
		}
		else if (ACTION_SAVE.equals(action)) {
			// Only save a Playlist if there is a filename.
			setStatus(PlaylistStatus.SAVING);
			// A missing filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs one intent at a time; a
			// queued cancel would run only after the work it targets. The volatile fields make the
			// flags visible to the worker.
			if (ACTION_CANCEL.equals(action)) {
				// If we're loading or expanding then cancel it.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again. The intent is still passed to
				// super, so it is also queued.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
