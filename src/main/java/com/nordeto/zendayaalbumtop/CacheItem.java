package com.nordeto.zendayaalbumtop;

/**
 * One entry of an audio cache: the local file of a downloaded URL and the state of its download.
 */
final class CacheItem {

	/**
	 * The state of an item's download.
	 */
	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	// Local path of the file, empty until one is assigned.
	String path = "";

	// Whether the file at path has been completely downloaded.
	boolean completed;

	// Bytes of the file transferred so far.
	int progress;

	Status status = Status.READY;

	/**
	 * Returns a new item with no path, not completed and READY.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

}
