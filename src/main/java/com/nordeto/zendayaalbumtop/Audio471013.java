package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio471013_PlaylistManager. Its Audio471013TrackInfo*
 * helpers fill and show the track-info dialog, and Audio471013DownloadCallback takes the download's
 * result.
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
	String lastError;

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
		return new Audio471013TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallback(AudioItem item) {
		return new Audio471013TrackInfoFallback(this, item);
	}

	@Override
	Runnable createFailure() {
		return new Audio471013TrackInfoFailure(this);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
		return new Audio471013DownloadCallback(this, item);
	}

	final void onItemResult(AudioItem item, ItemResult result) {
		showDownloadResult(item, result, lastError);
	}

	final void applyTrackInfo() {
		showFields(R.string.fields_genre, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
				infoDescription);
	}
}
