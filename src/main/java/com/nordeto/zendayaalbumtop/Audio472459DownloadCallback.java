/*
 * Passes the downloader's callbacks to the activity: each result goes to onItemResult along with
 * the item captured at construction, and some status messages are kept as the activity's last
 * error.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472459DownloadCallback implements Downloader.DownloadCallback
{
    final Audio472459 activity;

    final AudioItem item;

    Audio472459DownloadCallback(final Audio472459 someActivity, AudioItem someItem)
    {
        this.activity = someActivity;
        this.item = someItem;
    }

    @Override
    public final void onResult(ItemResult pResult)
    {
        this.activity.onItemResult(this.item, pResult);
    }

    @Override
    public final void onStatus(String pMessage, int pStatus)
    {
        // The message is kept only for statuses -3 and -1; any other status is ignored.
        if (pStatus == -3 || pStatus == -1)
        {
            // A later matching status overwrites any earlier message.
            this.activity.lastError = pMessage;
        }
    }
}
