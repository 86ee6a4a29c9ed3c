/*
 * Closes dialog 3 on the Audio472455 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.nordeto.zendayaalbumtop;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audio472455 audio;
	
	TrackInfoFailureRunnable(final Audio472455 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
