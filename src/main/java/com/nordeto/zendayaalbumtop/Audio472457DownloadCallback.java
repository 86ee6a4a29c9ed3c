/*
 * Passes the download result for one item to Audio472457 and stores the message of any status with
 * code -3 or -1 in its lastError; other codes are ignored.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472457DownloadCallback
  implements Downloader.DownloadCallback
{
  final Audio472457 audio;
  final AudioItem item;

  Audio472457DownloadCallback(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    this.audio.onItemResult(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if (code != -3 && code != -1)
    {
      return;
    }
    this.audio.lastError = message;
  }
}
