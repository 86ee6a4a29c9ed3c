package com.nordeto.zendayaalbumtop;

/**
 * Implemented by the audio cache service.
 */
interface AudioCacheCallback {

	/**
	 * Notified whenever the status of an item in a cache changes.
	 */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}

}
