/*
 * Passes a downloader's callbacks for one audio item to its Audio472455 activity: each result goes
 * to handleItemResult with the item attached, and certain status messages are kept as lastError.
 */
package com.nordeto.zendayaalbumtop;

final class AudioItemDownloadCallback implements Downloader.DownloadCallback {

	final AudioItem item;
	final Audio472455 audio;
	
	public AudioItemDownloadCallback(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ItemResult itemResult) {
		audio.handleItemResult(this.item, itemResult);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		switch (code) {
		// Only codes -3 and -1 store the reported message; other codes leave it unchanged.
		case -3:
		case -1:
			audio.lastError = message;
		}
	}

}
