/*
 * Writes one item's title and URL into the download fields of Audio472455 and blanks the artist,
 * album, genre and comment. It then flags a download as pending and shows dialog 2, after closing
 * dialog 3.
 */
package com.nordeto.zendayaalbumtop;

/** Shows the download dialog for an item without track info. */
final class AudioItemRunnable implements Runnable {
	final Audio472455 audio;
	final AudioItem item;
    AudioItemRunnable(final Audio472455 audio, final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(3);
	    audio.clearPendingDownload();
	    audio.prepareDownloadDialog();
	    audio.downloadTitle = this.item.title;
	    audio.downloadArtist = "";
	    audio.downloadAlbum = "";
	    audio.downloadGenre = "";
	    audio.downloadComment = "";
	    audio.downloadUrl = item.url;
	    audio.updateDownloadFields();
	    audio.downloadPending = true;
	    audio.showDialog(2);
	}
}
