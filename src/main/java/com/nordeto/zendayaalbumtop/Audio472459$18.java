package com.nordeto.zendayaalbumtop;

/**
 * Fills the track fields without any looked-up info: title and URL come from the item, and the
 * rest are empty strings.
 */
final class Audio472459$18 implements Runnable
{
    final Audio472459 activity;

    final AudioItem item;

    Audio472459$18(final Audio472459 someActivity, AudioItem someItem)
    {
        this.activity = someActivity;
        this.item = someItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio472459.access$5300(this.activity);
        Audio472459.access$5500(this.activity);
        // These leave the same empty-string fields as the null branch of Audio472459$17.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audio472459.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
