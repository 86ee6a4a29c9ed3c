package com.nordeto.zendayaalbumtop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map AudioCacheService.getCache(FILENAME) to the cache file FILENAME and answers SAVED or
 * ERROR with the extras of the request. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.nordeto.zendayaalbumtop.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// every start by startForegroundService() must be answered with startForeground().
		startForeground(R.id.audio_download_notification, notification(this));

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String outcome = "SAVED";
		try {
			AudioCacheService.getCache(filename).save(this, filename);
		} catch (IOException | JSONException e) {
			outcome = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/**
	 * Returns the notification shown while a cache file is written, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

}
