/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix(). Each
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * the static helpers readStatus, isExpanding and the rest can query progress without a service
 * instance. The static lastPlaylist carries state between requests: a successful LOAD or EXPAND
 * sets it, and later EXPAND and SAVE requests read it. CANCEL is caught in onStartCommand on the
 * main thread, and the running loader or expander is flagged while the worker is still busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous load-playlist
 * requests in a service on a separate handler thread.
 */

public class Audio472461_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is missing,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only takes effect when the FILENAME extra is not the empty string; the expanded playlist is
     * then saved under that name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids of four string-array resources that the expander reads as parallel lists of files,
     * titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Results
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.STATUS";

    // Persisted status
    private static final String PREFS_NAME = "com.nordeto.zendayaalbumtop.Audio472461.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and the error broadcasts read
     * it; setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread between the steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance; LOAD, EXPAND and setLastPlaylist write it,
     * and SAVE and EXPAND use it as input.
     */
    private static Playlist lastPlaylist;
    /**
     * Kept in a field so that onStartCommand and onDestroy can mark a running load or save as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with
     * the given file name.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Sets max age to 0L, so a load started this way accepts a stored playlist of any age.
        Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio472461_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is read before the load, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if ( !loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an age
                // over the limit, so the status is STALE. A negative age, meaning a timestamp in
                // the future, is also treated as stale.
                if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                    ret = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist only on this fresh path.
                    AudioService.onPlaylistLoaded(ret);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                // A cancelled loader falls through both branches and keeps LOADING here;
                // onHandleIntent then detects the cancellation and sets CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it, which
            // keeps NOT_FOUND separate from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }
    /**
     * Reads the value persisted by setStatus and returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusStr);
            }
        }
        return ret;
    }
    /**
     * @return the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        return "com.nordeto.zendayaalbumtop.Audio472461.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, is reported as ERROR_SAVING with no attempt
     * to write. A successful save broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a loader stored in the shared field; onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field first, then the preference, so the running service and static readers agree
     * on the current state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast.ERROR carrying the current status name, so callers must call setStatus
     * before this; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field as it stands at the moment of the call, for example CANCELLED_LOADING or
        // ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * These checks read the persisted status, so they work from any component that holds a
     * ContextWrapper, even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus sts = readStatus(wrapper);
        return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus sts = readStatus(wrapper);
        return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load when the service is destroyed, but not a save in
        // progress. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())
                ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent from createLoadIntent always carries 0, so the one-day default applies
                // only to intents built without the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , 1000 * 3600 * 24); //one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks three sources of cancellation: the service-wide flag, the loader's
                    // state and any expander left from an earlier request. Any one of them turns
                    // the result into CANCELLED_LOADING.
                    if (cancelled
                            || ( (loader != null) && loader.isCancelled())
                            || ( (this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put the broadcast Intent's extras.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        // Broadcast the results
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLastPlaylist gets this playlist.
                        lastPlaylist = playlist;
                        // Put the broadcast Intent's extras.
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist most recently loaded or expanded;
                // without one, the request ends in ERROR_EXPANDING with a null id.
                Playlist base_playlist = lastPlaylist;
                Playlist expanded_playlist = null;
                String base_id = null;
                if (base_playlist != null) {
                    base_id = base_playlist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander copies the id, title, description, language,
                            // category and artwork of the base playlist, then adds the tracks from
                            // the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
                            String[] filenames = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] types = resources.getStringArray(trackTypesId);
                            this.expander.description = base_playlist.description;
                            this.expander.language = base_playlist.language;
                            this.expander.category = base_playlist.category;
                            this.expander.artwork = base_playlist.artwork;
                            expanded_playlist = this.expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                    // Checked after expand() returns, because a CANCEL that arrives during
                    // expansion only flags the expander and does not interrupt the worker thread.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_playlist.id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update playlist reference in AudioService
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        // Broadcast the results
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Put the broadcast Intent's extras.
                        // Later SAVE and EXPAND requests then work on the expanded playlist.
                        lastPlaylist = expanded_playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving comes after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, base_playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, base_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Sets SAVING before the save starts, so isSavingOrExpanding reports true from
                // here on; savePlaylist may then replace this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Done from onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // rather than after the request in progress finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Always flag as cancelled before returning!
                cancelled = true;
                // Force the cancellation of currently running tasks
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Shut down the Service
                stopSelf();
            }
        }

        // The superclass still queues every intent, including CANCEL, which then reaches
        // onHandleIntent and is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
