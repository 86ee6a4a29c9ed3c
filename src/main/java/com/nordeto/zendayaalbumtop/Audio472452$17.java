package com.nordeto.zendayaalbumtop;

/**
 * Fills the info fields for one item, closing dialog 3 and showing dialog 2. Without track info,
 * artist, album and genre are empty.
 */
final class Audio472452$17 implements TrackInfoListener {
	final Audio472452 audio;
	final AudioItem item;

	Audio472452$17(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio472452.access$5300(audio);

		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio472452.access$5100(audio);
		// Set after the fields are filled, before access$5500 and the dialog run.
		audio.infoReady = true;
		Audio472452.access$5500(audio);
		audio.showDialog(2);
	}
}
