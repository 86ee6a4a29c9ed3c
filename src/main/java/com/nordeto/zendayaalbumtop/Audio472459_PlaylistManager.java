/*
 * Runs playlist work on an IntentService worker thread, where each queued intent is handled in
 * turn to load a playlist from a file, expand the current playlist from string-array resources, or
 * save it. A cancel intent is caught earlier in onStartCommand on the main thread, so it can mark
 * running work while the worker is busy. Each outcome is written to the status field and also to
 * private shared preferences, so other components can poll it through the static status helpers.
 * Each outcome is also announced as a local broadcast carrying the file name, playlist id or
 * status name. The static currentPlaylist holds the last loaded or expanded playlist and is the
 * input for both expand and save.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * This prefix also starts every broadcast action, and getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.nordeto.zendayaalbumtop.Audio472459.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Extras use a different prefix from the actions, so receivers must read these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file, whose single key STATUS holds the persisted status
     * name.
     */
    private static final String SHARED_PREFERENCE = "com.nordeto.zendayaalbumtop.Audio472459.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * One day: 24 × 60 × 60 × 1000 ms, applied only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives one service instance. It is the input for expand and save, and the
     * static accessors read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent, and it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472459_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio472459_PlaylistManager");
    }

    /**
     * Sets max age 0, which loadPlaylist treats as no age limit, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent load = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        long maxAgeMillis = 0;
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return load;
    }

    /**
     * Returns a playlist only when the load succeeds and its age is accepted; otherwise it returns
     * null and leaves the reason in status. If the load is cancelled without failing, status is
     * left as LOADING here, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        // Kept in the field so a cancel intent or onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // Captured before reading, so the time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }

            long age = now - loader.timestamp;
            // With max 86400000, a saved timestamp 90000000 ms old fails the check and gives
            // STALE. A timestamp in the future gives a negative age, which is also STALE. A max of
            // 0 or less accepts any age.
            if ((maxAgeMillis > 0 && age >= 0 && age <= maxAgeMillis) || (maxAgeMillis <= 0)) {
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted value rather than a field, so callers need no service instance. A
     * missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a string that
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio472459_PlaylistManager.SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING plus
     * an error broadcast. PLAYLIST_SAVED is sent only after save returns.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist for writing. This also replaces the loader field, but onDestroy
            // leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached by a rejected argument as well as by a caught IOException, since saved is set
        // only after save returns.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first, then persisted with a synchronous commit, so readStatus
     * elsewhere sees the value once this returns. The write blocks the worker thread, not the main
     * thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra reads the field, so each caller sets the error status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, it checks the persisted status, which outlives the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because a Context is needed. All broadcasts from this class stay inside the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so its write runs on. Only a loader that is
        // still pending or running is marked.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent lacks the extra.
                long maxAgeMillis = Audio472459_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                // A null or empty name fails before any read, with ERROR_LOADING and no
                // PLAYLIST_NOT_LOADED broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Any cancel source counts, including an expander left cancelled by an earlier
                // expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when the load yields a playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    String playlistId = loadedPlaylist.id;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status holds the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Snapshot of the static field, so a later setCurrentPlaylist call cannot change
                // the base halfway through.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                // Each extra is the resource id of a string array read below, giving the files,
                // titles, descriptions and track types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes the empty check, since "".equals(null) is false. With the
                // flag set it still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent stops expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the base playlist's id, title and metadata, so the
                        // result is the same playlist with tracks added.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        String[] fileArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        expander.description = basePlaylist.description;
                        expander.language = basePlaylist.language;
                        expander.category = basePlaylist.category;
                        expander.artwork = basePlaylist.artwork;
                        expandedPlaylist = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }

                // A cancel during expand wins over a built result, so currentPlaylist keeps the
                // base playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving comes after the expanded broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so pollers see SAVING at once; savePlaylist sets it again once its
                // arguments pass.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. That is how a cancel
     * reaches work already running on the worker thread. The cancel intent is still passed on to
     * super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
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
