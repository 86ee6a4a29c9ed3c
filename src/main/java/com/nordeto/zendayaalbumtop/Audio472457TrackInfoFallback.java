/*
 * Shows dialog 2 for one item without looked-up track info, after closing dialog 3 and ending the
 * pending request through cancelTrackInfoRequest.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472457TrackInfoFallback
  implements Runnable
{
  final Audio472457 audio;
  final AudioItem item;

  Audio472457TrackInfoFallback(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's title and url, clearing the other fields.
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoRequest();
    // prepareFieldsDialog runs here before the fields are filled, whereas
    // Audio472457TrackInfoListener calls it after refreshTrackInfo.
    this.audio.prepareFieldsDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackComment = "";
    this.audio.trackUrl = this.item.url;
    this.audio.refreshTrackInfo();
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
