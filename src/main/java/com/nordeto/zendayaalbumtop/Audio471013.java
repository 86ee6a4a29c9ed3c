package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio471013_PlaylistManager. Its helpers $16 to $19 fill
 * and show the track-info dialog and take the download's result.
 */
public class Audio471013 extends AudioPlaylistActivity {
	// The fields of dialog 2, and whether they are filled for the selected item.
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoReady;
	// The status text of a failed download, kept by the download callback.
	String failedTrack;

	public Audio471013() {
		super(Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager.class);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio471013$17(this, item);
	}

	@Override
	Runnable createFallback(AudioItem item) {
		return new Audio471013$18(this, item);
	}

	@Override
	Runnable createFailure() {
		return new Audio471013$19(this);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
		return new Audio471013$16(this, item);
	}

	// The download's result.
	static void access$3300(Audio471013 audio, AudioItem item, ItemResult result) {
		audio.showDownloadResult(item, result, audio.failedTrack);
	}

	// Puts the fields into dialog 2.
	static void access$5100(Audio471013 audio) {
		audio.showFields(R.string.fields_genre, audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoGenre, audio.infoComment, audio.infoDescription);
	}

	// Ends the pending read of track info.
	static void access$5300(Audio471013 audio) {
		audio.endTrackInfoRequest();
	}

	// Gets dialog 2 ready.
	static void access$5500(Audio471013 audio) {
		audio.prepareFieldsDialog();
	}
}
