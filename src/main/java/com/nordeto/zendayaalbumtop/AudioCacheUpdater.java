package com.nordeto.zendayaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (action SET_DOWNLOADED) and
 * answers SAVED or ERROR with the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST = "com.nordeto.zendayaalbumtop.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String outcome = "SAVED";
		try {
			// A map of the file still in memory is updated too, so that saving it later keeps this.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = AudioCacheMap.load(this, filename);
			}
			map.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setCompleted(key, true);
			map.save(this, filename);
		} catch (IOException | JSONException e) {
			outcome = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

}
