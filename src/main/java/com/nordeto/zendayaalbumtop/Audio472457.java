package com.nordeto.zendayaalbumtop;

import android.content.Intent;

/**
 * Audio screen whose playlist comes from Audio472457_PlaylistManager. Its Audio472457TrackInfo*
 * helpers fill and show the track-info dialog, and Audio472457DownloadCallback takes the download's
 * result.
 */
public class Audio472457
  extends AudioPlaylistActivity
{
  // The fields of dialog 2, and whether they are shown for the selected item.
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackYear;
  String trackComment;
  String trackUrl;
  boolean trackInfoShown;
  // The status text of a failed download, kept by the download callback.
  String lastError;

  public Audio472457()
  {
    super(Audio472457_PlaylistManager.getActionPrefix(), Audio472457_PlaylistManager.class);
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audio472457_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audio472457_PlaylistManager.setLastPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audio472457_PlaylistManager.getLastPlaylist();
  }

  @Override
  TrackInfoListener createTrackInfoListener(AudioItem item)
  {
    return new Audio472457TrackInfoListener(this, item);
  }

  @Override
  Runnable createFallback(AudioItem item)
  {
    return new Audio472457TrackInfoFallback(this, item);
  }

  @Override
  Runnable createFailure()
  {
    return new Audio472457TrackInfoFailure(this);
  }

  @Override
  Downloader.DownloadCallback createDownloadCallback(AudioItem item)
  {
    return new Audio472457DownloadCallback(this, item);
  }

  final void onItemResult(AudioItem item, ItemResult result)
  {
    showDownloadResult(item, result, this.lastError);
  }

  final void refreshTrackInfo()
  {
    showFields(R.string.fields_year, this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear,
      this.trackComment, this.trackUrl);
  }

  final void cancelTrackInfoRequest()
  {
    endTrackInfoRequest();
  }
}
