/*
 * Closes dialog 3 and fills Audio472461's track fields from the returned TrackInfo, or blanks when
 * none comes back. It then applies them and shows track-info dialog 2 for the item.
 */
package com.nordeto.zendayaalbumtop;

final class ItemTrackInfoListener implements TrackInfoListener {

    private final Audio472461 audio;
    private final AudioItem item;

    ItemTrackInfoListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.onTrackInfoRequestFinished();
        this.audio.trackTitle = this.item.title;
        // Null info blanks artist, album and year, so values from an earlier track do not carry
        // over.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        this.audio.trackComment = "";
        this.audio.trackUrl = this.item.url;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        // Prepared after the fields are applied, so the dialog is built from this item's values.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

}
