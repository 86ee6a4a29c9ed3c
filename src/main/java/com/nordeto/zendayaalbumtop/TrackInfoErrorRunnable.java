/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.nordeto.zendayaalbumtop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audio472461 audio;

    TrackInfoErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
