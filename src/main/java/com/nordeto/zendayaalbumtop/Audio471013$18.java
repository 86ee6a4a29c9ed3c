package com.nordeto.zendayaalbumtop;

/**
 * Fallback without track info. Only title and description come from the item, and access$5500 runs
 * before the fields are set.
 */
final class Audio471013$18 implements Runnable {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013$18(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio471013.access$5300(audio);
		Audio471013.access$5500(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio471013.access$5100(audio);
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
