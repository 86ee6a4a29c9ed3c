/*
 * Copies track info for one audio item into the download fields of Audio472455, then shows dialog
 * 2. The title and URL come from the item; the artist, album and genre come from the track info.
 */
package com.nordeto.zendayaalbumtop;

final class AudioItemTrackInfoListener implements TrackInfoListener {

	final Audio472455 audio;
	final AudioItem item;
	
	AudioItemTrackInfoListener(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
	    audio.clearPendingDownload();
	    audio.downloadTitle = this.item.title;
	    // A null trackInfo still opens the dialog, with the artist, album and genre left blank.
	    if (trackInfo != null) {
	    	audio.downloadArtist = trackInfo.artist;
		    audio.downloadAlbum = trackInfo.album;
		    audio.downloadGenre = trackInfo.genre;
	    }
	    else {
	    	audio.downloadArtist = "";
	    	audio.downloadAlbum = "";
	    	audio.downloadGenre = "";
	    }
	    audio.downloadComment = "";
	    audio.downloadUrl = this.item.url;
	    audio.updateDownloadFields();
	    audio.downloadPending = true;
	    audio.prepareDownloadDialog();
	    audio.showDialog(2);
	}

}
