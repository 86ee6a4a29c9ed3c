package com.nordeto.zendayaalbumtop;

/**
 * Receives the tags read for one track; null when the track has none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
