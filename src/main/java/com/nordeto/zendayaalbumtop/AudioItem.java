/*
 * Holds one track's four fields, which Playlist saves as, and loads from, one JSON line per track.
 */
package com.nordeto.zendayaalbumtop;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public String title;
	public String description;
	public String url;
	public String trackType;

	public AudioItem(String title, String description, String url, String trackType) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.trackType = trackType;
	}
}
