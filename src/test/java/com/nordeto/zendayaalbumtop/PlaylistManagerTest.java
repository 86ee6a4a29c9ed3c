/*
 * Runs each of six playlist service classes, given by a parameter row, the way Android runs them.
 * start() builds the service with an intent and starts it. finish() idles its worker looper and
 * then the main looper so local broadcasts arrive, destroys it, and returns what was broadcast.
 * Each broadcast is recorded as one line of action, status extra, filename and playlist id, so a
 * test compares whole sequences at once. The classes name their static methods differently, so the
 * row supplies those names and reads(), current() and setCurrent() call them by reflection. Named
 * pipes hold a load or save mid-run so the status and cancels can be checked while it works.
 */
package com.nordeto.zendayaalbumtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs each playlist service as Android does: started by intents, working on its own looper,
 * answering with local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this prefix in all six classes, whatever their action prefix.
	 */
	private static final String EXTRA = "com.nordeto.zendayaalbumtop.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> services() {
		// Each row: the service class, its static action-prefix getter, status reader, loading and
		// saving queries, and the suffix after get/set of its current-playlist accessors.
		return Arrays.asList(new Object[][] {
				{ Audio471013_PlaylistManager.class, "getActionPrefix", "readStatus", "isLoading", "isSaving", "CurrentPlaylist" },
				{ Audio472452_PlaylistManager.class, "getActionPrefix", "readStatus", "isLoading", "isSaving", "CurrentPlaylist" },
				{ Audio472455_PlaylistManager.class, "getPrefix", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "LastPlaylist" },
				{ Audio472457_PlaylistManager.class, "getActionPrefix", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "LastPlaylist" },
				{ Audio472459_PlaylistManager.class, "getActionPrefix", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist" },
				{ Audio472461_PlaylistManager.class, "getActionPrefix", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "LastPlaylist" },
		});
	}

	private final Class<? extends Service> cls;
	private final String prefix;
	private final String readStatus;
	private final String isLoading;
	private final String isSaving;
	private final String currentPlaylist;
	private final List<String> broadcasts = new ArrayList<>();
	private Application app;

	public PlaylistManagerTest(Class<? extends Service> cls, String prefixMethod, String readStatus, String isLoading, String isSaving, String currentPlaylist) {
		this.cls = cls;
		// The prefix is read once from the class; every action and broadcast name is built on it.
		this.prefix = ReflectionHelpers.callStaticMethod(cls, prefixMethod);
		this.readStatus = readStatus;
		this.isLoading = isLoading;
		this.isSaving = isSaving;
		this.currentPlaylist = currentPlaylist;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist and AudioService.playlist are static, so they are reset before each
		// test.
		setCurrent(null);
		AudioService.playlist = null;
		// A new LocalBroadcastManager per test keeps earlier tests' receivers out.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix plus "broadcast.", leaving for example "PLAYLIST_SAVED"; a
				// missing extra shows as "null", so "PLAYLIST_SAVED null file=saved.json id=null"
				// means no status, that file and no id.
				broadcasts.add(intent.getAction().substring((prefix + "broadcast.").length()) + " " + intent.getStringExtra(EXTRA + "STATUS")
						+ " file=" + intent.getStringExtra(EXTRA + "FILENAME") + " id=" + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
			}
		}, filter);
	}

	@Test
	public void expandedAndSavedPlaylistLoadsWithTheSameTracks() {
		// Before any work the status is UNKNOWN and nothing is loading, expanding or saving.
		assertEquals("UNKNOWN false false false", reads());
		setCurrent(base());
		// Expansion appends the sample tracks to the current playlist and, with
		// SAVE_AFTER_EXPANDING, saves it in the same run.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null file=null id=pl-1", "PLAYLIST_SAVED null file=saved.json id=null"),
				run(expand("saved.json")));
		assertEquals("SAVED false false false", reads());
		Playlist expected = base();
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.sample_files);
		// Track i takes the i-th entry of each of the four sample arrays, as the expansion is
		// expected to.
		for (int i = 0; i < files.length; i++) {
			expected.tracks.add(new AudioItem(res.getStringArray(R.array.sample_titles)[i], res.getStringArray(R.array.sample_descriptions)[i],
					files[i], res.getStringArray(R.array.sample_track_types)[i]));
		}
		assertEquals(describe(expected), describe(current()));
		// Expansion also publishes the very same playlist object to AudioService.
		assertSame(current(), AudioService.playlist);

		setCurrent(null);
		// No max age given: the service's default of one day applies
		assertEquals(Arrays.asList("PLAYLIST_LOADED null file=saved.json id=pl-1"), run(intent("LOAD", "saved.json")));
		// A load within the default age reports FRESH.
		assertEquals("FRESH false false false", reads());
		assertEquals(describe(expected), describe(current()));
		assertSame(current(), AudioService.playlist);
	}

	@Test
	public void loadSaysWhyNothingWasLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND file=missing.json id=null"), run(intent("LOAD", "missing.json")));
		// An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and its file
		// extra is the empty string.
		assertEquals(Arrays.asList("ERROR ERROR_LOADING file= id=null"), run(intent("LOAD", "")));
		// A file that exists but does not parse gives ERROR_LOADING under PLAYLIST_NOT_LOADED.
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist\n".getBytes());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING file=bad.json id=null"), run(intent("LOAD", "bad.json")));
		assertEquals("ERROR_LOADING false false false", reads());

		setCurrent(base());
		run(intent("SAVE", "old.json"));
		setCurrent(null);
		// Sleeping 20 ms makes the saved file older than the 1 ms max age below, so the load
		// reports STALE.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE file=old.json id=null"),
				run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
		// A stale file leaves both the service's playlist and AudioService's playlist unset.
		assertNull(current());
		assertNull(AudioService.playlist);
		// createLoadIntent asks for a playlist of any age
		Intent anyAge = ReflectionHelpers.callStaticMethod(cls, "createLoadIntent",
				ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "old.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED null file=old.json id=pl-1"), run(anyAge));
		assertEquals(describe(base()), describe(current()));
	}

	@Test
	public void expandNeedsAPlaylistAndSaveAFilename() {
		// With no current playlist there is nothing to expand.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING file=null id=null"), run(expand("expanded.json")));
		setCurrent(base());
		assertEquals(Arrays.asList("ERROR ERROR_SAVING file=null id=null"), run(intent("SAVE", null)));
		// Neither failed request leaves a file behind.
		assertArrayEquals(new String[0], app.fileList());
	}

	@Test
	public void statusIsSavingWhileASaveWrites() throws Exception {
		setCurrent(base());
		// A save to a pipe blocks while opening it until a reader comes.
		File pipe = pipe("busy.json");
		ServiceController<? extends Service> service = start(intent("SAVE", "busy.json"));
		// The save cannot end before the pipe has a reader
		for (int i = 0; (i < 1000) && !reads().startsWith("SAVING "); i++) {
			// Up to 1000 rounds of 10 ms, about ten seconds.
			Thread.sleep(10);
		}
		assertEquals("SAVING false false true", reads());
		// Reading the pipe opens its other end, lets the save write, and returns once the writer
		// closes; within() fails the test after ten seconds instead of hanging.
		assertTrue(within(() -> Files.readAllBytes(pipe.toPath())).length > 0);
		assertEquals(Arrays.asList("PLAYLIST_SAVED null file=busy.json id=null"), finish(service));
		assertEquals("SAVED false false false", reads());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		File pipe = pipe("slow.json");
		ServiceController<? extends Service> service = start(intent("LOAD", "slow.json"));
		// Opening the pipe's other end returns once the load has opened the file
		OutputStream out = within(() -> new FileOutputStream(pipe));
		assertEquals("LOADING true false false", reads());
		// Delivered to the same instance, as start id 2, while the load is still reading the pipe.
		service.withIntent(intent("CANCEL", null)).startCommand(0, 2);
		// Closing the writer gives the load end of file, so it can finish and see the cancel.
		out.close();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING file=slow.json id=null"), finish(service));
		// A cancelled load publishes nothing.
		assertNull(current());
		assertNull(AudioService.playlist);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		Playlist base = base();
		setCurrent(base);
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch proceed = new CountDownLatch(1);
		Resources res = app.getResources();
		// The expansion waits in its first read of the arrays until the test lets it go on
		Resources slow = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				reading.countDown();
				try {
					proceed.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return res.getStringArray(id);
			}
		};
		ServiceController<? extends Service> service = Robolectric.buildService(cls, expand("expanded.json")).create();
		// mBase is the base context of the ContextWrapper the service extends; wrapping it makes
		// the service's getResources return the blocking copy.
		ReflectionHelpers.setField(service.get(), "mBase", new ContextWrapper(service.get().getBaseContext()) {
			@Override
			public Resources getResources() {
				return slow;
			}
		});
		// Started only after the context swap, so the expansion's first array read already blocks.
		service.startCommand(0, 1);
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		// While expanding, all three queries report true.
		assertEquals("EXPANDING true true true", reads());
		service.withIntent(intent("CANCEL", null)).startCommand(0, 2);
		proceed.countDown();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING file=null id=pl-1"), finish(service));
		// The current playlist is still the untouched original object, AudioService gets nothing,
		// and no expanded.json is written.
		assertSame(base, current());
		assertNull(AudioService.playlist);
		assertFalse(new File(app.getFilesDir(), "expanded.json").exists());
	}

	private static Playlist base() {
		Playlist playlist = new Playlist("pl-1", "Sample");
		// Every field is set so that describe compares all of them.
		playlist.description = "Three tracks";
		playlist.language = "en";
		playlist.category = "Pop";
		playlist.artwork = "cover.png";
		return playlist;
	}

	/**
	 * Flattens every playlist field and, per track, title, description, url and track type, so two
	 * playlists compare as strings.
	 */
	private static String describe(Playlist playlist) {
		StringBuilder text = new StringBuilder(playlist.id + " " + playlist.title + " " + playlist.description + " "
				+ playlist.language + " " + playlist.category + " " + playlist.artwork);
		for (AudioItem track : playlist.tracks) {
			text.append(" | ").append(track.title).append(", ").append(track.description).append(", ").append(track.url).append(", ").append(track.trackType);
		}
		return text.toString();
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(prefix + "action." + action);
		// A null filename leaves the extra out, which is how a SAVE without a file is tested.
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	private Intent expand(String filename) {
		// Passes the four sample array resource ids and asks for a save after expanding.
		return intent("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.sample_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private ServiceController<? extends Service> start(Intent intent) {
		// Clearing here means finish() returns only this run's broadcasts.
		broadcasts.clear();
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Lets the service's looper and then the main looper run dry; returns what was broadcast. */
	private List<String> finish(ServiceController<? extends Service> service) {
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Each run() builds a new instance, and the old one is destroyed here.
		service.destroy();
		return new ArrayList<>(broadcasts);
	}

	private List<String> run(Intent intent) {
		return finish(start(intent));
	}

	/** The status and isLoading, isExpanding, isSaving, as the static reads give them. */
	private String reads() {
		// The static reads take a ContextWrapper parameter type, so the app is passed as one.
		ClassParameter<ContextWrapper> context = ClassParameter.from(ContextWrapper.class, app);
		return ReflectionHelpers.callStaticMethod(cls, readStatus, context) + " " + ReflectionHelpers.callStaticMethod(cls, isLoading, context)
				+ " " + ReflectionHelpers.callStaticMethod(cls, "isExpanding", context) + " " + ReflectionHelpers.callStaticMethod(cls, isSaving, context);
	}

	private Playlist current() {
		return ReflectionHelpers.callStaticMethod(cls, "get" + currentPlaylist);
	}

	private void setCurrent(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(cls, "set" + currentPlaylist, ClassParameter.from(Playlist.class, playlist));
	}

	/** A named pipe in the app's files: whoever opens one end waits until the other end is open. */
	private File pipe(String name) throws Exception {
		File pipe = new File(app.getFilesDir(), name);
		// mkfifo must exit with 0, so these tests need a system where that command exists.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		return pipe;
	}

	/**
	 * Runs a call that may block on a pipe in its own thread; task.get throws TimeoutException
	 * after ten seconds so the test fails instead of hanging, and a failure inside the call comes
	 * back wrapped in an ExecutionException.
	 */
	private static <T> T within(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		return task.get(10, TimeUnit.SECONDS);
	}
}
