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
 * This worker class, derived from {@link android.app.IntentService}, is used to
 * load, expand, and save playlists in a background service thread. It responds
 * to {@code LOAD}, {@code EXPAND} and {@code SAVE} action
 * {@link android.content.Intent Intent}s and reports the results through local
 * broadcasts. <br />
 * <br />
 * The current status is kept in the shared preferences, and the last loaded or
 * expanded playlist can be retrieved through {@code getLastPlaylist()}.
 */
public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix; extras use their own EXTRA_PREFIX
     * instead.
     */
    public static String getActionPrefix() {
        return "com.nordeto.zendayaalbumtop.Audio472457" + ".PlaylistManager.";
    }

    // SHARED PREFERENCES:

    private static final String PREFERENCES_NAME = "com.nordeto.zendayaalbumtop.Audio472457.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    // SERVICE ACTION INTENTS REQUESTS:

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * CANCEL is acted on in onStartCommand, not onHandleIntent. IntentService runs queued intents
     * one at a time, so a CANCEL waiting in the queue could not reach a job that is already
     * running.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // BROADCAST NOTIFICATION ACTION INTENTS ISSUED:

    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries EXTRA_STATUS. Filename and playlist ID are added only when known, so
     * receivers must treat them as optional.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // INTENT PARAMETERS (EXTRAS):

    private static final String EXTRA_PREFIX = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.";

    // Used by LOAD, EXPAND, SAVE and the broadcasts
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Used by LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Used by the broadcasts
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Used by EXPAND
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // Used by EXPAND
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // Used by EXPAND
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Used by EXPAND
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Used by EXPAND
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Current status
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // DATA
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // HELPERS
    private LocalBroadcastManager broadcastManager;

    // Trackers for any async tasks already in progress
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so onDestroy and CANCEL, which run on the main thread, can stop an expansion
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the status that setStatus persisted, so callers can check progress without a reference
     * to the service. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper pContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = pContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREFERENCE_STATUS)) {
            String savedStatus = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, since valueOf accepts
            // nothing else.
            result = PlaylistStatus.valueOf(savedStatus);
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus lastStatus = Audio472457_PlaylistManager.readStatus(pContext);
        return ((lastStatus == PlaylistStatus.LOADING) || (lastStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper pContext) {
        PlaylistStatus lastStatus = Audio472457_PlaylistManager.readStatus(pContext);
        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus lastStatus = Audio472457_PlaylistManager.readStatus(pContext);
        return ((lastStatus == PlaylistStatus.SAVING) || (lastStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * This is static, so it outlives each service instance and is shared by every caller in the
     * process. EXPAND and SAVE both read it.
     */
    private static Playlist lastPlaylist = null; // The last loaded and/or expanded playlist

    static Intent createLoadIntent(final Context pContext, final String pFilename) {
        // Create an intent to load the specified file
        Intent loadIntent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, pContext, Audio472457_PlaylistManager.class);
        // A null or empty filename makes LOAD fail with ERROR_LOADING.
        loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, pFilename);

        // Force loading by setting the max age to 0 secs.
        loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static void setLastPlaylist(final Playlist pPlaylist) {
        Audio472457_PlaylistManager.lastPlaylist = pPlaylist;
    }

    static Playlist getLastPlaylist() {
        return Audio472457_PlaylistManager.lastPlaylist; // Will return null if no available loaded or expanded playlist has been found
    }

    /**
     * Set only by a CANCEL intent, and checked by LOAD and EXPAND on the worker thread.
     */
    private volatile boolean cancelled;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're in the process of saving, don't cancel the loader
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            // The status check spares the loader that savePlaylist installed, so a save in
            // progress is not cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
        if (pIntent != null) {
            String action = pIntent.getAction();

            // Runs on the main thread, while onHandleIntent may still be busy with an earlier
            // intent.
            if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued as well; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    protected void onHandleIntent(final Intent pIntent) {
        if (pIntent != null) {
            String action = pIntent.getAction();

            if (Audio472457_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Persisted right away so isLoadingOrExpanding reports true while the load runs.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = pIntent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);

                // Needed to decide if reloading is required
                final long maxAgeMS = pIntent.getLongExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Without the max-age extra, the default is 86,400,000 ms (24 × 60 × 60 × 1000 =
                // 24 h). createLoadIntent always sends 0, which turns the age check off.
                Playlist loadedPlaylist = null;

                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMS);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);

                    return;
                }

                // If cancelled, don't send the playlist notifications back
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    // This is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                    this.broadcastError(filename, null);

                    return;
                }

                if (loadedPlaylist == null) {
                    // Playlist was not found, or some error occurred while loading it

                    // Send more details back to caller
                    Intent notifyIntent = new Intent();
                    // The status here is whatever loadPlaylist last set, for example STALE or
                    // NOT_FOUND.
                    notifyIntent.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
                    notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, this.status.name()); // Answers the question: What kind of error was it?
                    this.broadcastManager.sendBroadcast(notifyIntent);
                } else {
                    // Keep the loaded playlist in case expansion is requested
                    Audio472457_PlaylistManager.setLastPlaylist(loadedPlaylist);

                    // Return the file that was loaded, and the ID of the playlist loaded from it
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
                    notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(notifyIntent);
                }
            } else if (Audio472457_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Only a playlist kept by an earlier LOAD or EXPAND can be expanded.
                Playlist listToExpand = Audio472457_PlaylistManager.lastPlaylist;

                if (listToExpand == null) {
                    // No playlist has been loaded that could be expanded
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                    return;
                }

                // Captured now so every error broadcast below can name the playlist.
                final String currentPlaylistId = listToExpand.id;
                final Playlist playlistForCaching;

                // Get the rest of the intent arguments
                int filesResID = pIntent.getIntExtra(Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResID = pIntent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = pIntent.getIntExtra(Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = pIntent.getIntExtra(Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = pIntent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && pIntent.getBooleanExtra(Audio472457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false));

                // True when a CANCEL arrived before or during this intent.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, listToExpand.id);

                    playlistForCaching = null;
                } else {
                    Resources resLoader = this.getResources();

                    if (resLoader != null) {
                        String[] files = null, titles = null, descriptions = null, trackTypes = null;

                        this.expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.title);

                        // Each of the four IDs must name a string-array resource. A missing
                        // extra gives 0, which getStringArray rejects with
                        // Resources.NotFoundException.
                        files = resLoader.getStringArray(filesResID);
                        titles = resLoader.getStringArray(titlesResID);
                        descriptions = resLoader.getStringArray(descriptionsResID);
                        trackTypes = resLoader.getStringArray(trackTypesResID);

                        // Actually expand the playlist with the given parameters
                        this.expander.description = listToExpand.description;
                        // The expanded list keeps the language, category and artwork of
                        // the source list.
                        this.expander.language = listToExpand.language;
                        this.expander.category = listToExpand.category;
                        this.expander.artwork = listToExpand.artwork;
                        // Runs synchronously on the worker thread, so onDestroy or CANCEL may
                        // cancel it part way through.
                        playlistForCaching = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlistForCaching = null;
                    }
                }

                // Say what we have, if we're still in time...
                if (this.expander != null && this.expander.isCancelled()) // We may have been destroyed, so the expander is stopped now...
                {
                    // The result is discarded even if expansion produced one.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, currentPlaylistId);

                    return;
                }

                // Publish the expanded playlist
                if (playlistForCaching != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlistForCaching);

                    // Notify the caller of the expanded playlist
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, SAVE writes the expanded list rather than the loaded one.
                    Audio472457_PlaylistManager.lastPlaylist = playlistForCaching; // Cache it locally too
                    notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistForCaching.id);
                    this.broadcastManager.sendBroadcast(notifyIntent);

                    if (saveAfterExpanding) {
                        // The save happens only after PLAYLIST_EXPANDED has been broadcast, so a
                        // save failure still leaves the expansion reported.
                        this.savePlaylist(playlistForCaching, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, currentPlaylistId);

                    return;
                }
            } else if (Audio472457_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                String filename = pIntent.getStringExtra(Audio472457_PlaylistManager.EXTRA_FILENAME);

                Playlist listToSave = Audio472457_PlaylistManager.lastPlaylist;

                // A null lastPlaylist or an empty filename ends in ERROR_SAVING.
                this.savePlaylist(listToSave, filename);
            } else if (Audio472457_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale or missing, or hits an
     * IOException. Every case except an early cancel or failure records a matching status.
     */
    private Playlist loadPlaylist(final String filename, long pMaxAgeMS) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before load() so that time spent opening the file does not count
            // towards the playlist's age.
            long loadStartTimeMS = System.currentTimeMillis();
            this.loader.load(this, filename);

            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: a start of 10,000 and a timestamp of 4,000 give an age of 6,000 ms. With a
            // max age of 5,000 the file is STALE.
            final long actualPlaylistAgeMS = (loadStartTimeMS - this.loader.timestamp);

            // Does it need to be reloaded?
            if (pMaxAgeMS > 0 && (actualPlaylistAgeMS < 0 || actualPlaylistAgeMS > pMaxAgeMS)) {
                // A timestamp in the future gives a negative age and is treated as stale too.
                this.setStatus(PlaylistStatus.STALE);

                return null;
            }

            // The playlist is read only after the age check passes, so stale files are never
            // parsed.
            playlist = this.loader.createPlaylist(this);

            this.setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            ioe.printStackTrace();
        }

        return playlist;
    }

    private void savePlaylist(Playlist pListToSave, final String pFilename) {
        if ((pListToSave != null) && (pFilename != null) && (!"".equals(pFilename))) {
            // Set again because EXPAND reaches this point with status EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);

            // This replaces any loader in the field. onDestroy leaves it running while the status
            // is SAVING.
            this.loader = new Playlist.PlaylistLoader(pListToSave);

            try {
                this.loader.save(this, pFilename);
                // SAVED is recorded before the broadcast goes out, so receivers reading the status
                // see the result.
                this.setStatus(PlaylistStatus.SAVED);

                Intent notifyIntent = new Intent();
                notifyIntent.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, pFilename);
                this.broadcastManager.sendBroadcast(notifyIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get here, something went wrong saving the file
        // (perhaps an invalid Playlist object or filename was provided)
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        // The broadcast carries the filename only when it is non-null.
        this.broadcastError(pFilename, null);
    }

    /**
     * The field is volatile for onDestroy on the main thread. The preference copy serves the
     * static readers.
     */
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;

        SharedPreferences settings = this.getSharedPreferences(Audio472457_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(Audio472457_PlaylistManager.PREFERENCE_STATUS, pStatus.name());

                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String pFilename, final String pPlaylistID) {
        // Include any error information that may be available
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(Audio472457_PlaylistManager.BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, this.status.name());

        // Null values are left out rather than stored as null extras.
        if (pFilename != null) {
            notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, pFilename);
        }

        if (pPlaylistID != null) {
            notifyIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, pPlaylistID);
        }

        this.broadcastManager.sendBroadcast(notifyIntent);
    }
}
