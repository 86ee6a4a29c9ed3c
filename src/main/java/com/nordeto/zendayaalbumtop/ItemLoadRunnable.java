/*
 * Closes dialog 3 and shows track-info dialog 2 for one item, filled only from its title and URL.
 * Artist, album, year and comment are blanked.
 */
package com.nordeto.zendayaalbumtop;

final class ItemLoadRunnable implements Runnable {

    private final Audio472461 audio;
    private final AudioItem item;

    ItemLoadRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.onTrackInfoRequestFinished();
        // Here the dialog is prepared before the fields are filled, while ItemTrackInfoListener
        // does it after applyTrackInfo.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackUrl = this.item.url;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
