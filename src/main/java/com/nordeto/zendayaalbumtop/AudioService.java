package com.nordeto.zendayaalbumtop;

/**
 * Keeps the playlist that a playlist service last loaded or expanded.
 */
class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
