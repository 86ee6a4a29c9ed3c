/*
 * Removes dialog 3 from the given Audio472452 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.nordeto.zendayaalbumtop;

import android.widget.Toast;

final class Audio472452TrackInfoFailure implements Runnable {
	final Audio472452 audio;

	Audio472452TrackInfoFailure(Audio472452 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
