/*
 * Launches each of six playlist screens through the launcher intent its manifest declares, then
 * checks the track list, the track info dialog and downloads. Android's side is done by hand:
 * runStartedServices() takes each started service, skips the cache service that is only bound,
 * runs the rest with their worker loopers and then the main looper, and repeats until none is
 * left. A tap shows a ProgressDialog while the metadata is read. awaitDialog2() polls the main
 * looper until a showing AlertDialog takes its place, and downloadFromDialog2() presses that
 * dialog's positive button and runs the services that follow. Shadowed metadata, a slow retriever
 * shadow and a local HTTP server supply the reads and downloads.
 */
package com.nordeto.zendayaalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The six screens as a user runs them: started by their launcher intent, a tap on a track, the
 * download from dialog 2. Android's part (running the services a screen starts, binding the cache
 * service) is done here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Each row: the screen, the label of the fourth tag line in dialog 2, and whether the dialog
	 * ends with the track's description rather than its url.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio471013.class, "Genre", true},
				{Audio472452.class, "Genre", true},
				{Audio472455.class, "Genre", false},
				{Audio472457.class, "Year", false},
				{Audio472459.class, "Genre", false},
				{Audio472461.class, "Year", false},
		});
	}

	private final Class<? extends AudioPlaylistActivity> screen;
	private final String fourthField;
	private final boolean showsDescription;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	public ScreensTest(Class<? extends AudioPlaylistActivity> screen, String fourthField, boolean showsDescription) {
		this.screen = screen;
		this.fourthField = fourthField;
		this.showsDescription = showsDescription;
	}

	@Before
	public void clearStaticState() {
		// The activity is only constructed, not created, and is used just to clear the current
		// playlist before the test.
		Robolectric.buildActivity(screen).get().setCurrentPlaylist(null);
		// Clearing the in-memory caches keeps one test's cache entries out of the next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void launcherIntentOpensTheScreenAndListsItsTracks() {
		List<String> sampleTitles = Arrays.asList(app.getResources().getStringArray(R.array.sample_titles));

		// First run: no saved playlist, so it is expanded from the sample arrays and saved.
		AudioPlaylistActivity first = launch();
		assertEquals(sampleTitles, trackTitles(first));
		// The playlist is saved under the screen's simple class name plus ".playlist".
		assertTrue(new File(app.getFilesDir(), screen.getSimpleName() + ".playlist").exists());

		// Next run: only a LOAD, from the saved file.
		first.setCurrentPlaylist(null);
		List<String> actions = new ArrayList<>();
		AudioPlaylistActivity next = launch(actions);
		// actions holds one entry per started service other than the cache service, so a single
		// LOAD means no expansion or save ran.
		assertEquals(1, actions.size());
		assertTrue(actions.get(0).endsWith("action.LOAD"));
		assertEquals(sampleTitles, trackTitles(next));
		assertNotNull(next.findViewById(R.id.header));
	}

	@Test
	public void tapShowsTheTagsOrEmptyFields() {
		String[] urls = app.getResources().getStringArray(R.array.sample_files);
		String[] titles = app.getResources().getStringArray(R.array.sample_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.sample_descriptions);
		// Metadata is keyed by source, so only a read of urls[0] with no headers gets these tags.
		DataSource tagged = DataSource.toDataSource(urls[0], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		AudioPlaylistActivity activity = launch();

		tap(activity, 0);
		String message = awaitDialog2().toString();
		assertTrue(message, message.contains("Title: " + titles[0] + "\n"));
		assertTrue(message, message.contains("Artist: An Artist\n"));
		assertTrue(message, message.contains("Album: An Album\n"));
		// Year screens expect "2020" and genre screens "Pop".
		assertTrue(message, message.contains(fourthField + ": " + ("Year".equals(fourthField) ? "2020" : "Pop") + "\n"));
		// showsDescription decides whether the message ends with the description or with the url.
		assertTrue(message, message.endsWith(showsDescription ? descriptions[0] : urls[0]));

		// A track without tags: the fields are empty, not the previous track's.
		tap(activity, 1);
		message = awaitDialog2().toString();
		assertTrue(message, message.contains("Title: " + titles[1] + "\nArtist: \nAlbum: \n" + fourthField + ": \n"));
	}

	@Test
	public void failingReadToastsAndEndsTheRequest() {
		String url = app.getResources().getStringArray(R.array.sample_files)[0];
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
		AudioPlaylistActivity activity = launch();

		tap(activity, 0);
		// Up to 500 rounds of 10 ms wait for the worker's failure to reach the main thread as a
		// toast.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idleAWhile();
		}
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// No dialog 3 is shown for a failed read.
		assertNull(shadowOf(activity).getDialogById(3));

		// The fallback of the failed read does not run later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlaylistActivity.TRACK_INFO_TIMEOUT_MILLIS));
		// Running the clock past the timeout shows the fallback was cancelled along with the
		// failure.
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	@Config(shadows = SlowRetriever.class)
	public void fallbackShowsTheItemsOwnFieldsWhenNoInfoComesInTime() {
		String[] urls = app.getResources().getStringArray(R.array.sample_files);
		String[] descriptions = app.getResources().getStringArray(R.array.sample_descriptions);
		String title = app.getResources().getStringArray(R.array.sample_titles)[2];
		// The latch is static, so each run gets a new, unreleased one.
		SlowRetriever.release = new CountDownLatch(1);
		AudioPlaylistActivity activity = launch();

		tap(activity, 2);
		// Advancing the main looper's clock by the timeout fires the fallback while the read is
		// still blocked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlaylistActivity.TRACK_INFO_TIMEOUT_MILLIS));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog has been replaced by the fallback's alert dialog.
		assertFalse(dialog instanceof ProgressDialog);
		String message = shadowOf((AlertDialog) dialog).getMessage().toString();
		assertTrue(message, message.startsWith("Title: " + title + "\nArtist: \nAlbum: \n" + fourthField + ": \n"));
		assertTrue(message, message.endsWith(showsDescription ? descriptions[2] : urls[2]));

		// The late failure of that read is dropped.
		SlowRetriever.release.countDown();
		// Twenty rounds of about 10 ms give the worker time to throw and post its result.
		for (int i = 0; i < 20; i++) {
			idleAWhile();
		}
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadEndsInTheCachedFileOrTheKeptStatusText() throws Exception {
		// The bytes only need to come back unchanged; the server labels them audio/mpeg.
		byte[] audio = "ID3 not really audio".getBytes(StandardCharsets.US_ASCII);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> AudioCacheServiceTest.respond(exchange, "audio/mpeg", audio));
		server.createContext("/page.html", exchange -> AudioCacheServiceTest.respond(exchange, "text/html", "<html></html>".getBytes(StandardCharsets.US_ASCII)));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist = new Playlist(screen.getSimpleName(), "Served");
		playlist.tracks.add(new AudioItem("Served track", "From the test server", base + "/track.mp3", "audio/mpeg"));
		playlist.tracks.add(new AudioItem("Served page", "Not audio", base + "/page.html", "text/html"));
		// Saving the playlist under the screen's file name first means launch loads these two
		// tracks instead of expanding the samples.
		new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + ".playlist");
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// bindService for AudioCacheService then hands the activity this instance's binder, so the
		// test can ask the same service for the cached path.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		AudioPlaylistActivity activity = launch();

		tap(activity, 0);
		awaitDialog2();
		downloadFromDialog2();
		String path = cache.getFilePath(base + "/track.mp3");
		assertEquals(app.getString(R.string.download_saved, "Served track", path), ShadowToast.getTextOfLatestToast());
		assertTrue(Arrays.equals(audio, Files.readAllBytes(new File(path).toPath())));

		tap(activity, 1);
		awaitDialog2();
		downloadFromDialog2();
		// The activity keeps the last error text and shows it in the failure toast.
		String kept = ReflectionHelpers.getField(activity, "lastError");
		assertTrue(kept != null && !kept.isEmpty());
		assertEquals(app.getString(R.string.download_failed, "Served page", kept), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A retriever whose read takes until the test lets it go, then fails.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class SlowRetriever extends ShadowMediaMetadataRetriever {
		/**
		 * Static, so all instances of the shadow share it;
		 * fallbackShowsTheItemsOwnFieldsWhenNoInfoComesInTime replaces it before use.
		 */
		static CountDownLatch release = new CountDownLatch(1);

		@Implementation
		@Override
		protected void setDataSource(String uri, Map<String, String> headers) {
			try {
				// Blocks the worker's read until released; an interrupt ends the wait early and is
				// kept in the thread's flag.
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The read fails either way, so only its timing differs from a plain failure.
			throw new IllegalArgumentException("too late");
		}
	}

	private AudioPlaylistActivity launch() {
		return launch(new ArrayList<>());
	}

	// Starts the screen as the launcher does, through the launcher intent its manifest declares.
	private AudioPlaylistActivity launch(List<String> actions) {
		// setPackage limits the query to this app's launcher activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				// setup() takes the activity through create, start and resume with the matching
				// intent, as the launcher would.
				AudioPlaylistActivity activity = Robolectric.buildActivity(screen, new Intent(main).setClassName(app, info.activityInfo.name)).setup().get();
				// The title must equal the label the manifest gives the launcher entry.
				assertEquals(info.loadLabel(app.getPackageManager()).toString(), activity.getTitle().toString());
				runStartedServices(actions);
				return activity;
			}
		}
		// Reached only when the manifest has no launcher entry for this screen.
		throw new AssertionError("no launcher intent for " + screen.getName());
	}

	// Runs each service the app starts, as Android would, until none is left.
	private void runStartedServices(List<String> actions) {
		Intent intent;
		// Services started while this loop runs are queued too, so they are run in turn.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
				// Recorded by bindService; Android does not start a service that is only bound.
				continue;
			}
			// String.valueOf records "null" for an intent without an action.
			actions.add(String.valueOf(intent.getAction()));
			Class<? extends Service> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			// Only an IntentService has the mServiceLooper field to idle.
			if (service instanceof IntentService) {
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			// Delivers the broadcasts and results the service posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static List<String> trackTitles(AudioPlaylistActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.track_list)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are the track titles as strings.
			titles.add((String) adapter.getItem(i));
		}
		return titles;
	}

	private static void tap(AudioPlaylistActivity activity, int position) {
		ListView list = activity.findViewById(R.id.track_list);
		shadowOf(list).performItemClick(position);
		// A tap must show the progress dialog at once, before any metadata arrives.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static void idleAWhile() {
		try {
			// The sleep gives worker threads time to post before the main looper runs what they
			// queued.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits for the worker's result and returns the message of dialog 2.
	private static CharSequence awaitDialog2() {
		// 500 rounds of about 10 ms give the worker about five seconds.
		for (int i = 0; i < 500; i++) {
			idleAWhile();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Dialog 2 is the first showing dialog that is not the ProgressDialog.
			if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return shadowOf((AlertDialog) dialog).getMessage();
			}
		}
		// fail throws, so the return below is never reached.
		fail("dialog 2 did not show");
		return null;
	}

	private void downloadFromDialog2() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button starts the download.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the downloader and any service it starts, so the toast is in place when this
		// returns.
		runStartedServices(new ArrayList<>());
	}
}
