package com.nordeto.zendayaalbumtop;

/**
 * Download callback bound to one item. Results are forwarded with that item to onItemResult.
 */
final class Audio471013DownloadCallback implements Downloader.DownloadCallback {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013DownloadCallback(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		audio.onItemResult(item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only status codes -3 and -1 record the message
		if (code != -3 && code != -1) {
			return;
		}
		// Any other code leaves an earlier lastError unchanged.
		audio.lastError = message;
	}
}
