/*
 * Holds a playlist's header fields and tracks, with two helpers that build one. PlaylistLoader
 * reads the private file line by line into a new Playlist, or writes its Playlist back as a header
 * line carrying the save time followed by one line per track. PlaylistExpander instead builds the
 * tracks from four parallel arrays. Both go from PENDING to RUNNING and then to DONE, FAILED or
 * CANCELLED, moving out of RUNNING only by compare-and-set, so a cancel set during the work is
 * kept.
 */
package com.nordeto.zendayaalbumtop;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks. Its file, in the app's private files, holds one JSON object per line:
 * the playlist with the time it was saved, then one line per track.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String language;
	public String category;
	public String artwork;
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist from its file, or saves one. Another thread stops a load at the next line by
	 * setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Lets load and save change the volatile state atomically, so a CANCELLED written by
		 * another thread mid-work is left in place.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Ends DONE, FAILED when the file holds no playlist, or CANCELLED. A missing file throws
		 * FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader reads at most once: after its first call, or once cancelled, this returns
			// without reading.
			if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
				return;
			}
			boolean read = false;
			// Opening happens inside the try, so a missing file also ends FAILED before its
			// FileNotFoundException propagates.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				// The state is checked before each line, so a cancel stops the read between lines.
				while ((state == LoadState.RUNNING) && ((line = reader.readLine()) != null)) {
					JSONObject json = new JSONObject(line);
					// The first line is the header; without timestamp, getLong throws and the load
					// ends FAILED.
					if (playlist == null) {
						timestamp = json.getLong("timestamp");
						playlist = new Playlist(json.optString("id", null), json.optString("title", null));
						playlist.description = json.optString("description", null);
						playlist.language = json.optString("language", null);
						playlist.category = json.optString("category", null);
						playlist.artwork = json.optString("artwork", null);
					} else {
						playlist.tracks.add(new AudioItem(json.optString("title", null), json.optString("description", null),
								json.optString("url", null), json.optString("trackType", null)));
					}
				}
				// An empty file yields no header, so it ends FAILED rather than DONE.
				read = (playlist != null);
			} catch (JSONException e) {
				// Not a playlist file: FAILED
			} finally {
				// Does nothing when the state is CANCELLED, so a cancelled load stays CANCELLED
				// even if lines were read.
				STATE.compareAndSet(this, LoadState.RUNNING, read ? LoadState.DONE : LoadState.FAILED);
			}
		}

		/**
		 * Returns the constructor's playlist or the one load read; null if neither.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load, save starts from any state, and the playlist must already be set.
			state = LoadState.RUNNING;
			timestamp = System.currentTimeMillis();
			boolean saved = false;
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				// JSONObject.toString writes no line breaks, so each object stays on one line that
				// readLine gets back whole.
				writer.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("language", playlist.language)
						.put("category", playlist.category).put("artwork", playlist.artwork) + "\n");
				for (AudioItem track : playlist.tracks) {
					writer.write(new JSONObject().put("title", track.title).put("description", track.description)
							.put("url", track.url).put("trackType", track.trackType) + "\n");
				}
				saved = true;
			} catch (JSONException e) {
				// The finally still marks FAILED before this propagates.
				throw new IOException(e);
			} finally {
				STATE.compareAndSet(this, LoadState.RUNNING, saved ? LoadState.DONE : LoadState.FAILED);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}
	}

	/**
	 * Makes a playlist with one track per entry of four arrays. cancel() stops an expansion at the
	 * next track.
	 */
	public static class PlaylistExpander {
		public String description;
		public String language;
		public String category;
		public String artwork;
		private final Playlist playlist;
		private final AtomicReference<PlaylistLoader.LoadState> state = new AtomicReference<>(PlaylistLoader.LoadState.PENDING);

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only the first call on a PENDING expander adds tracks; later calls just return this.
			if (state.compareAndSet(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.RUNNING)) {
				// The other arrays are read at index i too, so with three files and two titles, i
				// = 2 throws ArrayIndexOutOfBoundsException.
				for (int i = 0; (i < files.length) && (state.get() == PlaylistLoader.LoadState.RUNNING); i++) {
					playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
				}
				state.compareAndSet(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.DONE);
			}
			return this;
		}

		/**
		 * Copies the four public fields onto the same Playlist at each call and returns it.
		 */
		public Playlist build() {
			playlist.description = description;
			playlist.language = language;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		public void cancel() {
			state.set(PlaylistLoader.LoadState.CANCELLED);
		}

		public boolean isCancelled() {
			return state.get() == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isRunning() {
			return state.get() == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return state.get() == PlaylistLoader.LoadState.PENDING;
		}
	}
}
