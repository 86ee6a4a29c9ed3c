package com.nordeto.zendayaalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the file at FROM_URI to TO_PATH, one request at a time, and reports the download with
 * local broadcasts that echo the extras of the request. A CANCEL request stops the downloads of its
 * FROM_URI that started at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.nordeto.zendayaalbumtop.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.nordeto.zendayaalbumtop.FileDownloader.broadcast.";

	// The latest cancel timestamp of each URI.
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Notes CANCEL requests at once, as onHandleIntent() only sees them after the download that
	 * they cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// cancels were handled by onStartCommand().
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		String outcome = "DOWNLOADED";
		String errorMessage = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromURI).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

			// the MIME type without parameters such as the charset.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(type)) {

				outcome = "ERROR";
				errorMessage = "Unacceptable MIME type " + type;

			} else {

				long total = connection.getContentLength();
				send(reply("DOWNLOADING", intent));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[16384];
					long progress = 0;
					for (int count; (count = in.read(buffer)) >= 0; ) {
						Long cancelTime = cancelTimes.get(fromURI);
						if (cancelTime != null && cancelTime >= timestamp) {
							outcome = "CANCELLED";
							break;
						}
						out.write(buffer, 0, count);
						progress += count;
						send(reply("PROGRESS", intent)
								.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress)
								.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
					}
				}

			}
		} catch (IOException e) {
			outcome = "ERROR";
			errorMessage = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// only a complete download leaves a file.
		if (!outcome.equals("DOWNLOADED")) {
			file.delete();
		}
		send(reply(outcome, intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
	}

	// Makes a broadcast of the specified kind carrying the extras of the request.
	private static Intent reply(String kind, Intent request) {
		return new Intent(BROADCAST + kind).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
