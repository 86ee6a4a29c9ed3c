package com.nordeto.zendayaalbumtop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, as MediaMetadataRetriever reads them from its url.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;
	final String year;

	private TrackInfo(String artist, String album, String genre, String year) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}

	/**
	 * Reads the tags of the track at url; blocks, so it runs on a worker thread. Returns null when
	 * the track has none of the tags, and throws a RuntimeException when the url cannot be read.
	 */
	static TrackInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if ((artist == null) && (album == null) && (genre == null) && (year == null)) {
				return null;
			}
			return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing is left to release.
			}
		}
	}

	private static String orEmpty(String tag) {
		return (tag != null) ? tag : "";
	}
}
