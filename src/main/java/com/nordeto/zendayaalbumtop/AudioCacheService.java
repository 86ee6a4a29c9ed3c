package com.nordeto.zendayaalbumtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the audio caches in memory and starts helper services (loader,
 * saver, updater and file downloader) using Intents. Their results are relayed as local broadcasts.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheCallback {

	// Actions handled by onStartCommand().
	private static final String ACTION_START = "com.nordeto.zendayaalbumtop.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.nordeto.zendayaalbumtop.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.nordeto.zendayaalbumtop.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.nordeto.zendayaalbumtop.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.nordeto.zendayaalbumtop.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.nordeto.zendayaalbumtop.AudioCache.action.DELETE";

	static final String EXTRA_FROM_URI = "com.nordeto.zendayaalbumtop.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.nordeto.zendayaalbumtop.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.zendayaalbumtop.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATUS = "com.nordeto.zendayaalbumtop.extra.STATUS";

	// Optional boolean to indicate a save should only be carried out if something has changed.
	private static final String EXTRA_ONLY_IF_CHANGED = "com.nordeto.zendayaalbumtop.extra.ONLY_IF_CHANGED";

	// The extra for specifying the local filename of the cache.
	static final String EXTRA_FILENAME = "com.nordeto.zendayaalbumtop.extra.FILENAME";

	// Broadcasts sent by this service.
	static final String BROADCAST_DOWNLOADED = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_DELETED = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.DELETED";
	static final String BROADCAST_SAVED = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_STATUS_CHANGE = "com.nordeto.zendayaalbumtop.AudioCache.broadcast.STATUS_CHANGE";

	static final String EXTRA_ERROR_MESSAGE = "com.nordeto.zendayaalbumtop.extra.ERROR_MESSAGE";
	static final String EXTRA_FILE = "com.nordeto.zendayaalbumtop.extra.FILE";

	// Whether the downloaded file should be played as soon as it has been downloaded.
	private static final String EXTRA_AUTOPLAY = "com.nordeto.zendayaalbumtop.extra.AUTOPLAY";

	// Extras shared with the helper services.
	private static final String EXTRA_OVERWRITE = "com.nordeto.zendayaalbumtop.extra.OVERWRITE";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.zendayaalbumtop.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_TIMESTAMP = "com.nordeto.zendayaalbumtop.extra.TIMESTAMP";
	static final String EXTRA_ACCEPT_HEADER = "com.nordeto.zendayaalbumtop.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nordeto.zendayaalbumtop.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.zendayaalbumtop.extra.MERGE_AND_DELETE";
	static final String EXTRA_KEY = "com.nordeto.zendayaalbumtop.extra.KEY";
	static final String EXTRA_PATH = "com.nordeto.zendayaalbumtop.extra.PATH";
	static final String EXTRA_PROGRESS_BYTES = "com.nordeto.zendayaalbumtop.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.nordeto.zendayaalbumtop.extra.TOTAL_BYTES";

	// pref for whether a cache file was not found (or has already been merged)
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	// Static map of all caches, indexed by filename they are saved/loaded to/from.
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Local broadcasts stay within this process.
	 */
	LocalBroadcastManager broadcastManager;

	// The currentFileName indicates which cache is currently loaded and the queuedFileName
	// indicates which cache will be loaded when safe to do so.
	private String currentFileName = "";
	private String queuedFileName = "";

	// Optional listener that is notified of status changes in the current cache.
	private AudioCacheCallback.StatusCallback externalListener;

	// Keep track of what's loading/saving, and receivers for Intent broadcasts.
	private String loadingFileName;
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Keys of the downloads that are pending or active.
	private Set<String> pendingDownloads;

	// Receiver for internal file downloads
	private FileDownloaderReceiver downloaderReceiver;

	// To keep track of changes to know when to save the cache to file again.
	private long lastChangeTime;
	private long lastSaveTime;

	// Counter of active downloads and the notification shown while the service is in the
	// foreground; the service leaves the foreground when the count reaches zero.
	private int activeDownloadCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	// Listener that relays delete events for the currentCache.
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				
				broadcastDeleted(key, path);

			} else {

				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

			}
		}
	};

	// The list of items in the cache with details of local file locations and current status.
	AudioCacheMap currentCache = new AudioCacheMap(mapListener);

	private StatusCallback cacheStatusListener = new StatusCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status newStatus) {
			// Every status change stamps lastChangeTime. saveIfChanged() and ONLY_IF_CHANGED saves
			// compare against it.
			lastChangeTime = System.currentTimeMillis();

			Intent statusChangeIntent = new Intent();
			statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
			statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusChangeIntent.putExtra(EXTRA_STATUS, newStatus.name());
			statusChangeIntent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(statusChangeIntent);

			if (externalListener != null) {

				externalListener.onStatusChanged(key, newStatus);

			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// capture broadcast manager and notification manager instances
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// From API 26 notifications need a channel. The id "audio_cache" must match the one
			// given to the builder.
			NotificationChannel channel =
				new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);

		}

		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

			currentCache = new AudioCacheMap(mapListener);

		}
		// The status listener is attached here, so every status change of the current map passes
		// through cacheStatusListener.
		currentCache.statusListener = cacheStatusListener;

		// if the file download receiver hasn't been registered yet, register it here.
		if (downloaderReceiver == null) {

			// set up filter.
			final IntentFilter fFilter = new IntentFilter("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.DOWNLOADED");
			fFilter.addAction("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.DOWNLOADING");
			fFilter.addAction("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.PROGRESS");
			fFilter.addAction("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.CANCELLED");
			fFilter.addAction("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.ERROR");
			fFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, fFilter);

		}

		// Register a local broadcast receiver for the responses of AudioCacheSaver.
		if (saverReceiver == null) {

			// set up filter.
			final IntentFilter iFilter = new IntentFilter("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.SAVED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.CANCELLED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, iFilter);
			savingFileName = "";

		}

		// Register a local broadcast receiver for the responses of AudioCacheLoader.
		if (loaderReceiver == null) {

			// set up filter.
			final IntentFilter iFilter = new IntentFilter("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.LOADED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.CANCELLED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, iFilter);
			loadingFileName = "";

		}

		// Register a local broadcast receiver for the responses of AudioCacheUpdater.
		if (updaterReceiver == null) {

			// set up filter.
			final IntentFilter iFilter = new IntentFilter("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.SAVED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.CANCELLED");
			iFilter.addAction("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, iFilter);

		}

	}

	@Override
	public void onDestroy() {

		//  release resources.
		if (downloaderReceiver != null) {

			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;

		}

		if (saverReceiver != null) {

			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";

		}

		if (loaderReceiver != null) {

			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";

		}

		if (updaterReceiver != null) {

			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;

		}

		// save cache to file (if any changes).
		saveIfChanged();

		if (currentCache != null) {

			currentCache.statusListener = null;
			currentCache.deleteListener = null;

		}
		// A map stored in the static caches outlives this instance, so a later instance in the
		// same process can find it with getCache().
		currentCache = null;
		super.onDestroy();

	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		String action = intent.getAction();

		if (action.equals(ACTION_START)) {

			// nothing to do; the service has been started.

		} else if (action.equals(ACTION_SAVE_CACHE)) {

			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename falls back to the current file. If that is empty too,
			// startSaving() does nothing.
			if ((saveFileName == null || saveFileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {

				saveFileName = currentFileName;

			}

			// Without ONLY_IF_CHANGED the save always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {

				saveCache(saveFileName);

			}

		} else if (action.equals(ACTION_LOAD_CACHE)) {

			String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((loadFileName == null || loadFileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {

				loadFileName = currentFileName;

			}

			// startLoading() ignores empty names and a file that is already loading.
			startLoading(loadFileName);

		} else if (action.equals(ACTION_SET_ITEM)) {

			// not handled.

		} else if (action.equals(ACTION_DOWNLOAD)) {

			download(
				intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);

		} else if (action.equals(ACTION_DELETE)) {

			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));

		}

		// Not restarted by the system after being killed.
		return START_NOT_STICKY;

	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returns true so that onRebind() is called when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// True so that clients binding again get onRebind().
		return true;
	}

	/**
	 * Saves the current cache to file. Always saves; use hasChanged() first if necessary.
	 * @param filename		The filename to save the cache to.
	 */
	private void saveCache(String filename) {

		startSaving(filename, currentCache);

	}

	/**
	 * Starts loading a previously-saved cache using AudioCacheLoader, unless that file is already
	 * being loaded.
	 */
	final void startLoading(String filename) {

		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);

			// Set before startService() so a second request for the same file is dropped by the
			// guard above. It stays set until the loader answers LOADED for the current file, or
			// answers CANCELLED, FILE_NOT_FOUND or ERROR.
			loadingFileName = filename;		// set before calling startService()
			startService(loadIntent);		// start the loader service
			if (filename.equals(queuedFileName)) {

				queuedFileName = "";	// the file has started loading, so clear the queue

			}

		}

	}

	/**
	 * Starts saving the cache under the specified filename.
	 * @param filename		The filename to save to.
	 * @param theCache		The cache to save.
	 */
	private void startSaving(final String filename, AudioCacheMap theCache) {

		if (filename != null && filename.length() > 0 && theCache != null && !filename.equals(savingFileName)) {

			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			// The save intent carries only the filename, not the map, so the map is published in
			// the static caches under that name before the saver starts.
			putCache(filename, theCache);
			saveIntent.putExtra(EXTRA_FILENAME, filename);

			// Set before starting the saver. The saver receiver accepts only replies whose
			// filename matches this, and a second save of the same file is ignored until then.
			// Only one name is tracked, so starting a save of another file replaces it, and
			// replies for the earlier file no longer match.
			savingFileName = filename;		// set before calling startService()

			// Started as a foreground service. From API 26 the started service must call
			// startForeground() shortly after it starts.
			ContextCompat.startForegroundService(this, saveIntent);

		}

	}

	/**
	 * Updates the current cache, referenced by currentCache, to be for the specified file.
	 * If the specified file corresponds to a cache already in memory, that one will be used as the
	 * current cache; otherwise, a new cache is created and loading is started. If the preferLoading
	 * flag is set, the current content is merged into the cache in memory.
	 */
	private void switchCache(String filename, boolean preferLoading) {

		AudioCacheMap cache = getCache(filename);

		if (cache != null) {

			// replace the currentCache reference with this one and update listeners.
			cache.deleteListener = mapListener;
			cache.statusListener = cacheStatusListener;
			// Merges currentCache into the map found in memory, not the reverse, so the found map
			// wins where both hold an entry.
			if (preferLoading && currentCache != null && cache != currentCache) {

				cache.mergeFrom(currentCache);

			}
			currentCache = cache;

		} else {

			// Create a new cache.
			currentCache = new AudioCacheMap(mapListener);
			currentCache.statusListener = cacheStatusListener;

			// Add the new cache to the global list of caches.
			putCache(filename, currentCache);

			// Load the new cache
			startLoading(filename);

		}

		// Set the selected file; this could be for a new cache.
		currentFileName = filename;

	}

	/**
	 * Checks whether anything has changed since the last save.
	 */
	private boolean hasChanged() {

		// Both times start at 0. A new instance therefore reports no change until a status change
		// or a load sets lastChangeTime.
		return (lastChangeTime > lastSaveTime);

	}

	/**
	 * Returns (creating it if necessary) an instance of NotificationCompat.Builder with a basic
	 * configuration set up. It is up to the caller to set additional parameters as necessary.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {

			// Same channel id as the one created in onCreate().
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")

					// title shows the downloading status.
					.setContentTitle(getString(R.string.status_downloading))

					.setCategory(Notification.CATEGORY_SERVICE)

					.setSmallIcon(android.R.drawable.stat_sys_download)

					// not removable by the user, and alerts only once.
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}

		return notificationBuilder;

	}

	/**
	 * Starts a download of the specified key without overwriting and without autoplay.
	 */
	public final boolean queueDownload(final String key) {

		return download(key, false, false, null);

	}

	/**
	 * Starts an individual download. If {@code autoplay} is true, the file will be played back as
	 * soon as it has been successfully downloaded, using {@code intent} if present.
	 * {@code overwrite} forces redownload of files already in the cache.
	 */
	public final boolean download(final String key, boolean overwrite, final boolean autoplay, final PendingIntent intent) {

		// A key that is already pending returns true without touching the notification or the
		// active count.
		if (isPending(key)) {

			return true;

		}

		if (currentCache != null && key != null && key.length() > 0) {

			// If the file is already cached, don't run another download.
			if (!overwrite && currentCache.hasEntry(key)) {

				String toPath = currentCache.getFilePath(key);
				// An entry alone is not enough; the file must still exist on disk, or it is
				// downloaded again.
				if ((new File(toPath)).exists()) {

					currentCache.setStatus(key, CacheItem.Status.READY);

					Intent intentAlreadyCached = new Intent();
					intentAlreadyCached.setAction(BROADCAST_ALREADY_IN_CACHE);
					intentAlreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
					intentAlreadyCached.putExtra(EXTRA_FROM_URI, key);
					intentAlreadyCached.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(intentAlreadyCached);

					return true;
				}

			}

			// With no connection, false is returned and no status is set.
			if (ConnectivityUtil.isAvailable()) {

				// Display a status bar notification while downloading files.
				Notification n = getNotificationBuilder()
						.setContentText("")
						.build();

				// Every download started here shares one notification id. The receivers decrement
				// the count and leave the foreground when it reaches 0.
				activeDownloadCount++;
				startForeground(R.id.audio_download_notification, n);

				currentCache.setStatus(key, CacheItem.Status.QUEUED);

				// Create the directory for the downloaded files, if it doesn't yet exist.
				File dir = new File(currentCache.getDirectory());
				// mkdirs() also returns false when the directory already exists, so its result is
				// not a failure signal.
				dir.mkdirs();

				String toPath = currentCache.makeFilePath(key);
				// The path is stored before the downloader starts, so a client can ask
				// getFilePath() for the destination while the download is still running.
				currentCache.setFilePath(key, toPath);		// pre-store this so client can get its download destination path

				Intent intentDownload = new Intent(this, FileDownloader.class);

				intentDownload.putExtra(EXTRA_FROM_URI, key);
				intentDownload.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));

				// Provide the filename of the current cache file, so when the downloader completes,
				// the response can be matched to the right cache.
				intentDownload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

				// Whether the file should be played back immediately after it's downloaded.
				intentDownload.putExtra(EXTRA_AUTOPLAY, autoplay);

				intentDownload.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (intent != null) intentDownload.putExtra(EXTRA_AUTOPLAY_INTENT, intent);

				intentDownload.putExtra(EXTRA_OVERWRITE, false);

				// Asks for audio and rejects HTML pages served in place of the audio file.
				intentDownload.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

				// Reject HTML pages returned instead of the audio file.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intentDownload.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(intentDownload);

				// The DOWNLOADING reply adds the key again; being a set, this does not
				// double-count.
				addPending(key);

				return true;
			}

		}

		return false;

	}

	/**
	 * Adds the key to the set of pending downloads. Creates the set if necessary.
	 * @param key		The cache entry URI
	 */
	private void addPending(final String key) {

		if (pendingDownloads == null) {

			// The set is dropped back to null whenever it empties, so every reader checks for null
			// first.
			pendingDownloads = new ArraySet<>();

		}

		pendingDownloads.add(key);

	}

	/**
	 * Tests whether there is a pending download for the specified key.
	 */
	final boolean isPending(final String key) {
		return (pendingDownloads != null &&
				key != null && pendingDownloads.contains(key));
	}

	/**
	 * If a download is queued or in progress, requests FileDownloader to cancel it.
	 * @param key	The cache key (i.e. the original downloaded URI).
	 */
	public final void cancelDownload(final String key) {
		if (currentCache != null && key != null && key.length() > 0) {

			CacheItem.Status status = currentCache.getStatus(key);
			// A cancel is sent only for QUEUED or DOWNLOADING items; anything else is left as it
			// is.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

				Intent intent = new Intent("com.nordeto.zendayaalbumtop.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Handles a request to delete a single cached file.
	 * @return true if the key is in the cache and the deletion was handled, false otherwise
	 */
	public final boolean deleteCachedFile(final String key) {
		// While ConnectivityUtil reports no connection nothing is deleted, and the method returns
		// false.
		if (currentCache != null && key != null && key.length() > 0 && ConnectivityUtil.isAvailable()) {

			if (currentCache.hasEntry(key)) {

				final String path = currentCache.getFilePath(key);
				if (path != null && path.length() > 0) {

					// delete the cached file in the background; listeners are notified of the result.
					if ((new File(path)).exists()) {

						(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onComplete(final boolean success) {
								if (success) {

									currentCache.setCompleted(key, false);
									currentCache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);

								} else {

									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

								}
							}
						})).execute(new String[]{path});
						return true;

					} else {

						// The file is already gone, so the entry is only reset. No broadcast is
						// sent, and the method still returns true.
						currentCache.setCompleted(key, false);
						currentCache.setStatus(key, CacheItem.Status.READY);

					}

				}

				// Also reached when the entry has no path; that still counts as handled.
				return true;

			}
		}
		return false;
	}

	/**
	 * Sends a broadcast with the downloaded file's path and key once the file has been successfully
	 * downloaded. It is up to the receiver to decide whether to play it.
	 */
	final void broadcastDownloaded(String fromURL, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction(BROADCAST_DOWNLOADED);
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra(EXTRA_FROM_URI, fromURL);
		downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	/**
	 * Sends a broadcast once a file has been deleted from the cache.
	 */
	final void broadcastDeleted(String fromURL, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction(BROADCAST_DELETED);
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra(EXTRA_FROM_URI, fromURL);
		deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	/**
	 * Sends a broadcast once a cache file has been loaded.
	 */
	final void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Sends a broadcast once loading or saving a cache file has been cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Sends a broadcast when an error has occurred - without a message.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sends a broadcast when an error has occurred, with the key and an error message.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		errorIntent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Updates the download progress of an item in the current cache.
	 * @param key			The location URI. This is the key used by {@code AudioCacheMap}.
	 * @param progressBytes	The number of bytes of the file already transferred.
	 */
	public final void updateProgress(String key, int progressBytes) {
		if (currentCache != null) {
			currentCache.setProgress(key, progressBytes);
		}
	}

	/**
	 * Updates the status of an item in the current cache.
	 * @param key			The location URI. This is the key used by {@code AudioCacheMap}.
	 * @param status		The new status of the download.
	 */
	public final void updateStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	/**
	 * Sets whether the file of an item in the current cache is completely downloaded.
	 * @param key			The location URI. This is the key used by {@code AudioCacheMap}.
	 * @param complete		Whether the file is complete.
	 */
	public final void setCompleted(String key, boolean complete) {
		if (currentCache != null) {
			currentCache.setCompleted(key, complete);
		}
	}

	/**
	 * Loads the specified cache file to merge it with the current cache and then delete it,
	 * unless it has been marked as not found or is the current file.
	 */
	public final void loadAndMerge(String mergeFilename) {

		// mergeFilename must not be null; length() is called on it directly.
		if (mergeFilename.length() > 0) {

			boolean shouldMergeFile = true;

			// check whether pref exists for this file, in which case skip merging.
			SharedPreferences preferences =
					getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				// The flag is set once a file has been merged and deleted, or when the loader
				// reports it missing, so each file is merged at most once.
				shouldMergeFile =
						!preferences.getBoolean(PREF_NOTFOUND_PREFIX + mergeFilename, false);
			}
			if (shouldMergeFile && !mergeFilename.equals(currentFileName)) {

				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, mergeFilename);
				// Tells the loader receiver to merge the result into the current cache and delete
				// the file, rather than switch to it.
				loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(loadIntent);

			}
		}
	}

	/**
	 * Makes the cache for the specified file the current one. If another file is current, its
	 * cache is kept in memory and saved; if no file is current yet, the current contents are
	 * merged into the selected cache.
	 */
	public final void selectCache(String filename) {

		// filename must not be null; length() is called on it directly.
		if (filename.length() > 0) {

			if (currentCache != null) {

				if (filename.equals(currentFileName)) {

					return;

				}
				// No file selected yet: contents gathered before any file was chosen are merged
				// into the selected cache instead of being left behind.
				if (currentFileName == null || currentFileName.length() <= 0) {

					switchCache(filename, true);
					return;

				}
				// The outgoing cache stays in the static map and is saved under its own name
				// before the switch.
				putCache(currentFileName, currentCache);
				saveCache(currentFileName);

			}
			switchCache(filename, false);

		}

	}

	/**
	 * A broadcast listener that intercepts the responses from each file download and updates the
	 * cache, the pending downloads and the notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromURL;
			String toPath;
			String action =  intent.getAction();

			// Whether the response belongs to the current cache file.
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A reply counts as local only when it names the current cache file. Replies for other
			// files are still applied to currentCache if that map tracks the key.
			boolean isLocal = (filename != null && filename.equals(currentFileName));

			if ("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromURL = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURL != null && fromURL.length() > 0 &&
						(isLocal || currentCache.isTracked(fromURL))) {

					toPath = intent.getStringExtra(EXTRA_TO_PATH);

					currentCache.setStatus(fromURL, CacheItem.Status.DOWNLOADING);

					// add the file key to the list of outstanding downloads.
					addPending(fromURL);

					// Send a broadcast to any interested receivers.
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fromURL);
					downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}

			}
			if ("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromURL = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURL != null && fromURL.length() > 0) {

					if (isLocal || currentCache.isTracked(fromURL)) {

						toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// mark the item as completed and downloaded.
						currentCache.setCompleted(fromURL, true);
						currentCache.setStatus(fromURL, CacheItem.Status.DOWNLOADED);

						// Play the downloaded file, if autoplay requested. For another cache file the
						// updater's reply plays it.
						boolean willPlay = isLocal && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (willPlay) {

							PendingIntent pendingIntent =
								(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {

								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored.
								}

							}

						}

						// The active count is decremented only for local replies or keys started
						// by this instance. A reply for another file's download that was never
						// pending here leaves the count and the notification alone.
						boolean doUpdatePending = false;
						if (isLocal) {

							doUpdatePending = true;

						} else if (isPending(fromURL)) {

							doUpdatePending = true;

						}
						if (pendingDownloads != null) {

							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							}

						}
						if (isLocal) {
							broadcastDownloaded(fromURL, toPath);
						}

						// Decrement active download count and remove notification when we reach zero.
						if (doUpdatePending) {

							activeDownloadCount--;

							if (activeDownloadCount <= 0) {

								activeDownloadCount = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);

							}

						}

					}

					// For another cache file, the result is also handed to AudioCacheUpdater,
					// which reports back through AudioCacheUpdaterReceiver. If currentCache tracks
					// the key, both this block and the one above run, and only that reply plays the
					// file and sends the downloaded broadcast.
					if (!isLocal) {

						// the cache filename is different so we need to pass the downloaded
						// response direct to the AudioCacheUpdater.
						toPath = intent.getStringExtra(EXTRA_TO_PATH);

						if (filename != null && filename.length() > 0 &&
								fromURL != null && fromURL.length() > 0 &&
								toPath != null && toPath.length() > 0) {

							// Start a background service to update the cache this file belongs to.
							Intent updateIntent =
									new Intent("com.nordeto.zendayaalbumtop.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {

								// Copies every extra of the downloader reply, including the
								// autoplay flag and PendingIntent, which AudioCacheUpdaterReceiver
								// reads back. The three puts below then override the filename, key
								// and path.
								updateIntent.putExtras(intent.getExtras());

							}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updateIntent.putExtra(EXTRA_KEY, fromURL);
							updateIntent.putExtra(EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

						}

					}

				}
			}

			if ("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.PROGRESS".equals(action)) {

				fromURL = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURL != null && fromURL.length() > 0 &&
						(isLocal || currentCache.isTracked(fromURL))) {

					long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

					// get destination path, if supplied
					toPath = intent.getStringExtra(EXTRA_TO_PATH);

					// add the file name to the progress notification message.
					String filepart = "";
					if (toPath != null) {

						filepart = toPath;
						// Keeps the part after the last '/' or, failing that, the last '\'. For
						// example, "/x/y/song.mp3" shows "song.mp3"; a path without a separator is
						// shown whole.
						int pos = filepart.lastIndexOf('/');
						if (pos < 0) {
							pos = filepart.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filepart = filepart.substring(pos + 1);
						}

					}

					// setProgress() takes ints, so both long byte counts are narrowed. A missing
					// extra gives 0 for either.
					Notification n = getNotificationBuilder()
							.setContentText(filepart)
							.setProgress((int) total, (int) progress, false)
							.build();

					// Show progress in notification by reusing the foreground notification id
					notificationManager.notify(R.id.audio_download_notification, n);

				}
			}

			if ("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.CANCELLED".equals(action)) {

				fromURL = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURL != null && fromURL.length() > 0 &&
						(isLocal || currentCache.isTracked(fromURL))) {

					currentCache.setStatus(fromURL, CacheItem.Status.CANCELLED);

					// Decrement active download count and remove notification when we reach zero.
					if (isLocal || isPending(fromURL)) {

						// remove from pending
						if (pendingDownloads != null) {

							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							}

						}

						// decrement, remove notification, etc.
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {

							activeDownloadCount = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);

						}

					}

				}

			}
			if ("com.nordeto.zendayaalbumtop.FileDownloader.broadcast.ERROR".equals(action)) {

				fromURL = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURL != null && fromURL.length() > 0 &&
						(isLocal || currentCache.isTracked(fromURL))) {

					currentCache.setStatus(fromURL, CacheItem.Status.ERROR);

					// if the error message is present, send it with the broadcast, along with the url
					// so that clients can tell which download failed.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {

						broadcastErrorMessage(fromURL, errorMessage);

					} else {

						broadcastError();

					}

					// Decrement active download count and remove notification when we reach zero.
					if (isLocal || isPending(fromURL)) {

						// remove from pending
						if (pendingDownloads != null) {

							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							}

						}

						// decrement, remove notification, etc.
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {

							activeDownloadCount = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);

						}

					}

				}

			}

		}

	}

	/**
	 * Saves the current cache to file, if it has changed.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {

			startSaving(currentFileName, currentCache);

		}
	}

	/**
	 * A broadcast listener that intercepts the response from AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;
			String action =  intent.getAction();

			if ("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				// if the response is for the file being saved, store the save time.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Replies for any file other than savingFileName are ignored.
				if (filename != null && filename.equals(savingFileName)) {

					// The save time is taken when the SAVED reply arrives, not when the save
					// started.
					lastSaveTime = System.currentTimeMillis();

					// Send a broadcast to alert any listeners that it's been SAVED.
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";

					// Start loading any queued cache.
					if (queuedFileName != null && queuedFileName.length() > 0) {

						startLoading(queuedFileName);
						queuedFileName = "";

					}

				}

			} else if ("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {

					// Send a broadcast to alert any listeners that it's been cancelled.
					broadcastCancelled(filename);
					savingFileName = "";

					// Start loading any queued cache.
					if (queuedFileName != null && queuedFileName.length() > 0) {

						startLoading(queuedFileName);
						queuedFileName = "";

					}

				}

			} else if ("com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {

					// Send a broadcast to alert any listeners of the error.
					broadcastError();
					savingFileName = "";

					// Start loading any queued cache.
					if (queuedFileName != null && queuedFileName.length() > 0) {

						startLoading(queuedFileName);
						queuedFileName = "";

					}

				}

			}
		}
	}

	/**
	 * A broadcast listener that intercepts the response from AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename;
			String action =  intent.getAction();

			if ("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {

					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

						// merge and delete has completed; merge the loaded cache with the current
						// one and only delete the file if it was truly loaded.
						boolean isPreload = false;
						AudioCacheMap preloadCache;
						if (filename != null && filename.length() > 0 &&
								!filename.equals(currentFileName)) {

							// Only a map the loader has stored in caches under this filename can
							// be merged. With none, isPreload stays false and nothing is deleted
							// or flagged.
							preloadCache = getCache(filename);
							if (preloadCache != null) {

								preloadCache.deleteListener = mapListener;
								preloadCache.statusListener = cacheStatusListener;

								if (preloadCache != currentCache && currentCache != null) {

									// The current contents are merged into the loaded map, and
									// that map then becomes the current cache under
									// currentFileName. The merged file's own name is dropped
									// from caches below.
									preloadCache.mergeFrom(currentCache);

								}
								currentCache = preloadCache;

								// store the merged cache as the cache of the current file.
								putCache(currentFileName, currentCache);

								isPreload = true;

							}

						}

						// Delete the merged file and update pref
						if (isPreload) {

							// Cache files are resolved in the app's private files directory.
							File preloadFile = getFileStreamPath(filename);
							final String preloadPath = preloadFile.getAbsolutePath();

							if (preloadFile.exists()) {
								(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onComplete(boolean success) {
										// the result is not needed.
									}
								})).execute(preloadPath);
							}
							// After this flag, loadAndMerge() skips the file for good; nothing
							// here clears it.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0) {

								if (caches != null) {

									caches.remove(filename);

								}

							}

							// notify that the merged cache may be put to use now.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

						}

					} else if (filename.equals(currentFileName)) {

						// A load of the current file replaces the placeholder map. With
						// preferLoading, entries made while loading are merged into the loaded
						// map, if it differs from currentCache.
						switchCache(filename, true);
						if (filename.equals(queuedFileName)) {

							queuedFileName = "";	// clear queue if now switched to this file

						}

						// notify any listener
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						// release loading flag.
						loadingFileName = "";

					}

				}

			} else if ("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {

					// notify any listener
					broadcastCancelled(filename);

					// release loading flag.
					loadingFileName = "";
				}

			} else if ("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				// if the file to merge was not found, set pref not to merge it next time.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing merge file is flagged so it is not tried again. A missing file for a
				// normal load is reported as an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

					markNotFound(AudioCacheService.this, filename);

				} else if (filename != null && filename.equals(loadingFileName)) {

					// notify any listener
					broadcastError();

					// release loading flag.
					loadingFileName = "";

				}

			} else if ("com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				// ignored if it is a background merge.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from a background merge are dropped without a broadcast.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
						filename != null && filename.equals(loadingFileName)) {

					broadcastError();
					loadingFileName = "";

				}

			}
		}
	}

	/**
	 * A broadcast listener that intercepts the response from AudioCacheUpdater. It runs any
	 * autoplay intent, sends the downloaded broadcast and removes the item from the pending list.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String key;
			String path;
			String action =  intent.getAction();

			if ("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {

					path = intent.getStringExtra(EXTRA_PATH);

					// if autoplay requested, send play intent.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

						PendingIntent pendingIntent =
							(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {

							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored.
							}

						}

					}

					// Only keys started here change the count and may leave the foreground.
					// Otherwise the broadcast is still sent below.
					if (isPending(key)) {

						// remove from pending now we know it downloaded
						if (pendingDownloads != null) {

							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							}

						}
						broadcastDownloaded(key, path);

						// decrement, remove notification, etc.
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {

							activeDownloadCount = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);

						}

					} else {

						broadcastDownloaded(key, path);

					}

				}
			} else if ("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {

					// remove from pending
					if (pendingDownloads != null) {

						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {

							pendingDownloads = null;

						}

					}

					// decrement, remove notification, etc.
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {

						activeDownloadCount = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);

					}

				}
			} else if ("com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {

					// remove from pending
					if (pendingDownloads != null) {

						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {

							pendingDownloads = null;

						}

					}

					// decrement, remove notification, etc.
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {

						activeDownloadCount = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);

					}

				}
			}

		}
	}

	/**
	 * Sets a flag indicating that the specified cache file should not be merged next time.
	 * @param context			The context used to access the shared preferences.
	 * @param key				The cache filename.
	 */
	private static void markNotFound(final Context context, final String key) {
		if (key != null && key.length() > 0) {

			SharedPreferences preferences =
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {

					editor.putBoolean(PREF_NOTFOUND_PREFIX + key, true);
					// apply() writes asynchronously; the in-memory preferences are updated at
					// once.
					editor.apply();

				}

			}

		}
	}

	/**
	 * Stores the specified map as the cache for the specified filename.
	 * @param filename		The filename of the cache.
	 * @param map			The cache map to store. If NULL, any map in memory will be thrown away.
	 */
	public static void putCache(final String filename, final AudioCacheMap map) {

		// An empty or null filename is ignored. A null map removes any stored map for that name.
		if (filename != null && filename.length() > 0) {

			if (caches == null) {

				// ConcurrentHashMap rejects null keys and values, which is why the checks around
				// this guard both.
				caches = new ConcurrentHashMap<>();

			}
			if (map != null) {

				caches.put(filename, map);

			} else {

				caches.remove(filename);

			}

		}

	}

	/**
	 * Retrieves the cache in memory for the specified filename.
	 */
	public static AudioCacheMap getCache(final String filename) {

		if (filename != null && filename.length() > 0) {

			if (caches != null) {

				// Returns null when there is no map for this name, or when the name is empty.
				return caches.get(filename);

			}

		}

		return null;

	}

	/**
	 * Returns the cache item for the specified key, or an empty item if there is no current cache.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		// Callers get an empty item rather than null when there is no current cache.
		return CacheItem.empty();
	}

	/**
	 * Tests whether the specified URL is tracked by the current cache.
	 * @param key			The cache key (i.e. the original downloaded URL).
	 */
	public final boolean isTracked(final String key) {
		if (currentCache != null) {
			return currentCache.isTracked(key);
		}
		return false;
	}

	/**
	 * Checks whether there is an entry represented by key in the current cache.
	 */
	public final boolean hasEntry(final String key) {
		if (currentCache != null) {
			return currentCache.hasEntry(key);
		}
		return false;
	}

	/**
	 * Returns the local file path for the specified key from the current cache, or an empty
	 * String if there is no current cache.
	 * @param key			The cache key (i.e. the original downloaded URL).
	 */
	public final String getFilePath(final String key) {
		if (currentCache != null) {
			return currentCache.getFilePath(key);
		}
		// Empty rather than null when there is no current cache.
		return "";
	}

}
