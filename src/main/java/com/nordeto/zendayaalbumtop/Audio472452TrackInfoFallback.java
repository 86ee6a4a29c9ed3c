package com.nordeto.zendayaalbumtop;

/**
 * Fallback without track info. Only title and description come from the item, and
 * prepareFieldsDialog runs before the fields are set.
 */
final class Audio472452TrackInfoFallback implements Runnable {
	final Audio472452 audio;
	final AudioItem item;

	Audio472452TrackInfoFallback(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoRequest();
		audio.prepareFieldsDialog();

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.applyTrackInfo();
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
