package com.nordeto.zendayaalbumtop;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, indexed by the URL they were downloaded from. In its file, kept in
 * the app's private files, the cache is a JSON object of {"path": ..., "completed": ...} per URL.
 */
final class AudioCacheMap {

	/**
	 * Notified when the file of an item has been deleted, or could not be.
	 */
	interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheCallback.StatusCallback statusListener;
	DeleteListener deleteListener;

	// Concurrent, as the helper services read and write a map on their own threads.
	private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the item for the key, or an empty item if the key is not tracked.
	 */
	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	// Returns the item for the key, adding a new one if the key is not tracked yet.
	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/**
	 * Tests whether the key's file has been completely downloaded.
	 */
	boolean hasEntry(String key) {
		return getItem(key).completed;
	}

	String getFilePath(String key) {
		return getItem(key).path;
	}

	void setFilePath(String key, String path) {
		track(key).path = path;
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Sets the status of the key's item and notifies the status listener.
	 */
	void setStatus(String key, CacheItem.Status status) {
		track(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	void setCompleted(String key, boolean completed) {
		track(key).completed = completed;
	}

	void setProgress(String key, int progressBytes) {
		track(key).progress = progressBytes;
	}

	/**
	 * Returns the directory of the downloaded files: a folder in the temporary directory, which on
	 * Android is the app's cache directory.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Makes a path in getDirectory() for the file of the key. The hash of the key keeps the names of
	 * different URLs apart; the last part of the URL keeps the file's extension.
	 */
	String makeFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Adds the items of the other map whose keys this map does not track; this map's items win.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads a map from the cache file of the specified name in the app's private files.
	 * @throws java.io.FileNotFoundException	if there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		}

		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject item = json.getJSONObject(key);
			map.setFilePath(key, item.getString("path"));
			map.setCompleted(key, item.getBoolean("completed"));
		}
		return map;
	}

	/**
	 * Writes this map to the cache file of the specified name in the app's private files.
	 */
	void save(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			json.put(entry.getKey(), new JSONObject()
					.put("path", entry.getValue().path)
					.put("completed", entry.getValue().completed));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

}
