package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472452_PlaylistManager. Its Audio472452TrackInfo*
 * helpers fill and show the track-info dialog, and Audio472452DownloadCallback takes the download's
 * result.
 */
public class Audio472452 extends AudioPlaylistActivity {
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

	public Audio472452() {
		super(Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager.class);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio472452TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallback(AudioItem item) {
		return new Audio472452TrackInfoFallback(this, item);
	}

	@Override
	Runnable createFailure() {
		return new Audio472452TrackInfoFailure(this);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
		return new Audio472452DownloadCallback(this, item);
	}

	final void onItemResult(AudioItem item, ItemResult result) {
		showDownloadResult(item, result, lastError);
	}

	final void applyTrackInfo() {
		showFields(R.string.fields_genre, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
				infoDescription);
	}
}
