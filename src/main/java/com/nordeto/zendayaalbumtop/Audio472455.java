package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472455_PlaylistManager. Its AudioItem* and
 * TrackInfoFailureRunnable helpers fill and show the download dialog and take the download's
 * result.
 */
public class Audio472455 extends AudioPlaylistActivity {
	// The fields of dialog 2, and whether they are filled so the download can start.
	String downloadTitle;
	String downloadArtist;
	String downloadAlbum;
	String downloadGenre;
	String downloadComment;
	String downloadUrl;
	boolean downloadPending;
	// The status text of a failed download, kept by the download callback.
	String lastError;

	public Audio472455() {
		super(Audio472455_PlaylistManager.getPrefix(), Audio472455_PlaylistManager.class);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getLastPlaylist();
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new AudioItemTrackInfoListener(this, item);
	}

	@Override
	Runnable createFallback(AudioItem item) {
		return new AudioItemRunnable(this, item);
	}

	@Override
	Runnable createFailure() {
		return new TrackInfoFailureRunnable(this);
	}

	@Override
	Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
		return new AudioItemDownloadCallback(this, item);
	}

	final void handleItemResult(AudioItem item, ItemResult result) {
		showDownloadResult(item, result, lastError);
	}

	final void updateDownloadFields() {
		showFields(R.string.fields_genre, downloadTitle, downloadArtist, downloadAlbum, downloadGenre,
				downloadComment, downloadUrl);
	}

	final void clearPendingDownload() {
		endTrackInfoRequest();
	}

	final void prepareDownloadDialog() {
		prepareFieldsDialog();
	}
}
