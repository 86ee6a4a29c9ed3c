/*
 * Runnable that fills the activity's track fields without fetched info, using only the item's
 * title and URL, then opens dialog 2.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472459TrackInfoFallback implements Runnable
{
    final Audio472459 activity;

    final AudioItem item;

    Audio472459TrackInfoFallback(final Audio472459 someActivity, AudioItem someItem)
    {
        this.activity = someActivity;
        this.item = someItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoRequest();
        // Here prepareFieldsDialog runs before the fields are set, while the listener calls it
        // after applyTrackInfo.
        this.activity.prepareFieldsDialog();
        // These leave the same empty-string fields as the null branch of Audio472459TrackInfoListener.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.applyTrackInfo();
        // The ready flag is set only after applyTrackInfo, just before the dialog opens.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
