package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472461_PlaylistManager. Its Item* and
 * TrackInfoErrorRunnable helpers fill and show the track-info dialog and take the download's result.
 */
public class Audio472461 extends AudioPlaylistActivity {

    // The fields of dialog 2, and whether they are shown for the selected item.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean showingTrackInfo;
    // The status text of a failed download, kept by the download callback.
    String lastError;

    public Audio472461() {
        super(Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getLastPlaylist();
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ItemLoadRunnable(this, item);
    }

    @Override
    Runnable createFailure() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new ItemDownloadCallback(this, item);
    }

    final void onItemResult(AudioItem item, ItemResult result) {
        showDownloadResult(item, result, this.lastError);
    }

    final void applyTrackInfo() {
        showFields(R.string.fields_year, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear,
                this.trackComment, this.trackUrl);
    }

    final void onTrackInfoRequestFinished() {
        endTrackInfoRequest();
    }

    final void prepareTrackInfoDialog() {
        prepareFieldsDialog();
    }
}
