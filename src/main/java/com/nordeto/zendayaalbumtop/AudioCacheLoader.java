package com.nordeto.zendayaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a map, stores it with AudioCacheService.putCache() and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.nordeto.zendayaalbumtop.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String outcome = "LOADED";
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			outcome = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			outcome = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

}
