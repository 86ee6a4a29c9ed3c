/*
 * Handles the result of a track info request for one item: it closes dialog 3, calls
 * endTrackInfoRequest, copies the info into the activity's track fields and opens dialog 2.
 */
package com.nordeto.zendayaalbumtop;

final class Audio472459TrackInfoListener implements TrackInfoListener
{
    final Audio472459 activity;

    final AudioItem item;

    Audio472459TrackInfoListener(final Audio472459 someActivity, AudioItem someItem)
    {
        this.activity = someActivity;
        this.item = someItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo pTrackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.endTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        // A null result still completes the flow, and artist, album and genre are set to empty
        // strings rather than keeping earlier values.
        if (pTrackInfo != null)
        {
            this.activity.trackArtist = pTrackInfo.artist;
            this.activity.trackAlbum = pTrackInfo.album;
            this.activity.trackGenre = pTrackInfo.genre;
        }
        else
        {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment field is never taken from the fetched info and is always cleared.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.applyTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.prepareFieldsDialog();
        this.activity.showDialog(2);
    }
}
