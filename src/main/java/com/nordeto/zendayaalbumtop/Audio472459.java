package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472459_PlaylistManager. Its helpers $16 to $19 fill
 * and show the track-info dialog and take the download's result.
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
    String downloadedFilename;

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
        return new Audio472459$17(this, pItem);
    }

    @Override
    Runnable createFallback(AudioItem pItem)
    {
        return new Audio472459$18(this, pItem);
    }

    @Override
    Runnable createFailure()
    {
        return new Audio472459$19(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem pItem)
    {
        return new Audio472459$16(this, pItem);
    }

    // The download's result.
    static void access$3300(Audio472459 pActivity, AudioItem pItem, ItemResult pResult)
    {
        pActivity.showDownloadResult(pItem, pResult, pActivity.downloadedFilename);
    }

    // Puts the fields into dialog 2.
    static void access$5100(Audio472459 pActivity)
    {
        pActivity.showFields(R.string.fields_genre, pActivity.trackTitle, pActivity.trackArtist,
                pActivity.trackAlbum, pActivity.trackGenre, pActivity.trackComment, pActivity.trackUrl);
    }

    // Ends the pending read of track info.
    static void access$5300(Audio472459 pActivity)
    {
        pActivity.endTrackInfoRequest();
    }

    // Gets dialog 2 ready.
    static void access$5500(Audio472459 pActivity)
    {
        pActivity.prepareFieldsDialog();
    }
}
