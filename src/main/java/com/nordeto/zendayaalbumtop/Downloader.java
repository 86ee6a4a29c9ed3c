package com.nordeto.zendayaalbumtop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads an item into the app's audio cache through AudioCacheService.
 */
final class Downloader {

	/**
	 * Receives the result of a download. Status codes are negative failures: -1 the download failed
	 * (the message says why), -3 no connection.
	 */
	interface DownloadCallback {
		void onResult(ItemResult result);
		void onStatus(String message, int code);
	}

	// The app's cache file.
	static final String CACHE_FILENAME = "audio_cache.json";

	/**
	 * Binds the cache service, selects the app's cache and queues the url; the callback receives the
	 * result once the service reports on that url.
	 */
	static void download(final Context context, final String url, final DownloadCallback callback) {
		context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				final ServiceConnection connection = this;
				final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
				AudioCacheService service = (AudioCacheService)((ServiceBinder<?>)binder).getService();
				service.selectCache(CACHE_FILENAME);

				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context receiverContext, Intent intent) {
						if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {

							if (!url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
								return;
							}
							callback.onStatus(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), -1);
							callback.onResult(new ItemResult(null, false));

						} else {

							// DOWNLOADED or ALREADY_IN_CACHE
							if (!url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
								return;
							}
							callback.onResult(new ItemResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH), true));

						}
						broadcastManager.unregisterReceiver(this);
						context.unbindService(connection);
					}
				};
				IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
				filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
				filter.addAction(AudioCacheService.BROADCAST_ERROR);
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(receiver, filter);

				if (!service.queueDownload(url)) {

					callback.onStatus(context.getString(R.string.no_connection), -3);
					callback.onResult(new ItemResult(null, false));
					broadcastManager.unregisterReceiver(receiver);
					context.unbindService(connection);

				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// the service runs in this process, so it is not lost while bound.
			}
		}, Context.BIND_AUTO_CREATE);
	}

}
