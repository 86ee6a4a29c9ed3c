/*
 * Receives track info for one AudioItem and fills the Audio471013 info fields from it. Title and
 * description always come from the item; artist, album and genre come from the track info, or
 * become empty when it is null; the comment is always empty. The fields are then applied and
 * marked ready, and dialog 2 is shown.
 */
package com.nordeto.zendayaalbumtop;

final class Audio471013TrackInfoListener implements TrackInfoListener {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013TrackInfoListener(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.endTrackInfoRequest();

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
		audio.applyTrackInfo();
		// Set after the fields are filled, before prepareFieldsDialog and the dialog run.
		audio.infoReady = true;
		audio.prepareFieldsDialog();
		audio.showDialog(2);
	}
}
