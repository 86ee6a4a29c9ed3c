/*
 * When track info arrives for an item, closes dialog 3 and ends the request. It then copies the
 * item's title and URL and the artist, album and year into Audio472457, leaving those three blank
 * when no info came. Finally it refreshes the display and shows dialog 2.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472457TrackInfoListener
  implements TrackInfoListener
{
  final Audio472457 audio;
  final AudioItem item;

  Audio472457TrackInfoListener(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoRequest();
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    this.audio.refreshTrackInfo();
    this.audio.trackInfoShown = true;
    this.audio.prepareFieldsDialog();
    this.audio.showDialog(2);
  }
}
