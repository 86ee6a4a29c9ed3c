package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472459_PlaylistManager. Its Audio472459TrackInfo*
 * helpers fill and show the track-info dialog, and Audio472459DownloadCallback takes the download's
 * result.
 */
public class Audio472459 extends AudioPlaylistActivity
{
    // The fields of dialog 2, and whether they are filled for the selected item.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoReady;
    // The status text of a failed download, kept by the download callback.
    String lastError;

    public Audio472459()
    {
        super(Audio472459_PlaylistManager.getActionPrefix(), Audio472459_PlaylistManager.class);
    }

    @Override
    Intent createLoadIntent(String pFilename)
    {
        return Audio472459_PlaylistManager.createLoadIntent(this, pFilename);
    }

    @Override
    void setCurrentPlaylist(Playlist pPlaylist)
    {
        Audio472459_PlaylistManager.setCurrentPlaylist(pPlaylist);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem pItem)
    {
        return new Audio472459TrackInfoListener(this, pItem);
    }

    @Override
    Runnable createFallback(AudioItem pItem)
    {
        return new Audio472459TrackInfoFallback(this, pItem);
    }

    @Override
    Runnable createFailure()
    {
        return new Audio472459TrackInfoFailure(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem pItem)
    {
        return new Audio472459DownloadCallback(this, pItem);
    }

    final void onItemResult(AudioItem pItem, ItemResult pResult)
    {
        showDownloadResult(pItem, pResult, this.lastError);
    }

    final void applyTrackInfo()
    {
        showFields(R.string.fields_genre, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackGenre,
                this.trackComment, this.trackUrl);
    }
}
