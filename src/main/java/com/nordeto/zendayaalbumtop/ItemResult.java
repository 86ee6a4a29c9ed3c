package com.nordeto.zendayaalbumtop;

/**
 * What the download of one item came to.
 */
final class ItemResult {

	final String url;

	// The local file, or null when the download failed.
	final String path;

	final boolean downloaded;

	ItemResult(String url, String path, boolean downloaded) {
		this.url = url;
		this.path = path;
		this.downloaded = downloaded;
	}

}
