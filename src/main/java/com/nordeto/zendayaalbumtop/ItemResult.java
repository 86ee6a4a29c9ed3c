package com.nordeto.zendayaalbumtop;

/**
 * What the download of one item came to.
 */
final class ItemResult {

	// The local file, or null when the download failed.
	final String path;

	final boolean downloaded;

	ItemResult(String path, boolean downloaded) {
		this.path = path;
		this.downloaded = downloaded;
	}

}
