package com.nordeto.zendayaalbumtop;

/**
 * Download callback bound to one item. Results are forwarded with that item to access$3300.
 */
final class Audio471013$16 implements Downloader.DownloadCallback {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013$16(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio471013.access$3300(audio, item, result);
	}

	@Override
	public final void onStatus(String track, int duration) {
		// Only status codes -3 and -1 record the track
		if (duration != -3 && duration != -1) {
			return;
		}
		// Any other code leaves an earlier failedTrack unchanged.
		audio.failedTrack = track;
	}
}
