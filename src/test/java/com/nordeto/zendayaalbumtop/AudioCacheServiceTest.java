package com.nordeto.zendayaalbumtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService as a bound client uses it, with its helper services run as Android would run
 * them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action of the download progress broadcasts, added to the filter by its full name;
	 * last(PROGRESS) reads the byte counts from it.
	 */
	private static final String PROGRESS = "com.nordeto.zendayaalbumtop.FileDownloader.broadcast.PROGRESS";
	/**
	 * Byte i holds i cast to a byte, so index 300 holds 44; a pattern rather than zeros lets
	 * assertArrayEquals notice bytes written in the wrong place.
	 */
	private static final byte[] AUDIO = new byte[40000];

	static {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the receiver on the main looper, in arrival order; JUnit makes a new instance per
	 * test, so each test starts with it empty.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down by the slow.mp3 handler once the first half is flushed; slowRelease lets that
	 * handler send the rest, and tearDown also releases it so no server thread is left waiting.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Written on a server pool thread and read by the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private String tmpdir;
	private Application app;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws IOException {
		tmpdir = System.getProperty("java.io.tmpdir");
		// The cache directory is made under java.io.tmpdir, so pointing it at the temporary folder
		// keeps downloaded files per test; downloadIsCachedOnceThenDeleted checks the file lands
		// in audio_cache there.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		app = RuntimeEnvironment.getApplication();
		// Dropping the singleton gives each test a new LocalBroadcastManager, so receivers
		// registered by earlier tests neither see these broadcasts nor add to older lists.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// AsyncTasks then run inline on the thread that executes them, so their work is done
		// before the loopers are idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Port 0 lets the system pick a free port, which is read back into base below; a backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets a thread, so a slow.mp3 handler blocked on its latch does not hold up
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			respond(exchange, "audio/mpeg", AUDIO);
		});
		// An .mp3 name with an HTML body, so only the Content-Type tells the service it is not
		// audio.
		server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// sends half of the audio, then the rest once the test lets it.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announcing all 40000 bytes keeps the client reading after the first 20000 arrive.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, AUDIO.length / 2);
			// Flushing gets the first half to the client before the handler blocks.
			out.flush();
			slowStarted.countDown();
			try {
				// The timeout bounds the wait to ten seconds even if the test never releases it.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
			} catch (InterruptedException | IOException e) {
				// the client has gone.
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_SAVED);
		filter.addAction(AudioCacheService.BROADCAST_LOADED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(PROGRESS);
		// An intent is delivered only if each of its categories is in the filter, so broadcasts
		// sent with CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Frees a waiting slow.mp3 handler before the server is stopped.
		slowRelease.countDown();
		if (controller != null) {
			controller.destroy();
		}
		server.stop(0);
		// Restores the value saved in setUp so later tests use the real temporary directory.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * Also used by ScreensTest; the declared length equals the body length, so the client sees a
	 * complete response when the exchange closes.
	 */
	static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// As in a fresh process (no caches in memory, no services pending), binds a new service, selects
	// the cache and runs its loader.
	private AudioCacheService bind(String filename) {
		// Only one service instance stays alive, so the broadcasts come from the one the test
		// holds.
		if (controller != null) {
			controller.destroy();
		}
		// Leftover intents from an earlier bind would otherwise be taken by start() before the
		// loader.
		shadowOf(app).clearStartedServices();
		// Clearing the in-memory caches makes a reselected cache come only from its saved file, as
		// after a restart.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get()
				.onBind(new Intent(app, AudioCacheService.class))).getService();
		service.selectCache(filename);
		// selectCache starts an AudioCacheLoader; start() fails if the next started service is
		// anything else.
		runNext(AudioCacheLoader.class);
		return service;
	}

	// Starts the next started service, which must be of the given class, without waiting for it.
	private <T extends Service> ServiceController<T> start(Class<T> serviceClass) {
		// Started intents come off in the order they were started; null means nothing is waiting.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	// Waits for the service's worker and delivers the broadcasts.
	private static void idle(ServiceController<?> service) {
		// mServiceLooper is the worker looper of an IntentService; idling it handles the queued
		// intent, and idling the main looper afterwards delivers the local broadcasts the work
		// posted.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runNext(Class<? extends Service> serviceClass) {
		idle(start(serviceClass));
	}

	private void download(AudioCacheService service, String url) {
		assertTrue(service.queueDownload(url));
		runNext(FileDownloader.class);
	}

	// The last broadcast of the action.
	private Intent last(String action) {
		// found keeps being overwritten, so the latest broadcast of the action wins; assertNotNull
		// fails with the action as its message if none came.
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(action, found);
		return found;
	}

	@Test
	public void downloadIsCachedOnceThenDeleted() throws Exception {
		AudioCacheService service = bind("cache");
		String url = base + "/song.mp3";
		download(service, url);

		// The downloader asks for audio in its Accept header.
		assertEquals("audio/*", acceptHeader);
		Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(new File(folder.getRoot(), "audio_cache"), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		Intent progress = last(PROGRESS);
		assertEquals(AUDIO.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(AUDIO.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));

		// Only the main looper is run here, so the answer for a url already in the cache must come
		// without any downloader being run.
		assertTrue(service.queueDownload(url));
		shadowOf(Looper.getMainLooper()).idle();
		Intent cached = last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(url, cached.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), cached.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// nothing is downloading, so the service is not left in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.deleteCachedFile(url));
		shadowOf(Looper.getMainLooper()).idle();
		Intent deleted = last(AudioCacheService.BROADCAST_DELETED);
		assertEquals(url, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.hasEntry(url));
	}

	@Test
	public void htmlInsteadOfAudioIsAnErrorForThatUrl() {
		AudioCacheService service = bind("cache");
		String url = base + "/page.mp3";
		download(service, url);

		Intent error = last(AudioCacheService.BROADCAST_ERROR);
		assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = bind("cache");
		String url = base + "/slow.mp3";
		// start() without idling leaves the downloader's worker running, so the test can act while
		// the response is half sent.
		assertTrue(service.queueDownload(url));
		ServiceController<FileDownloader> downloader = start(FileDownloader.class);
		// Waits until the first 20000 bytes are on their way before cancelling.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		service.cancelDownload(url);
		// Android hands the cancel to the running downloader.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the handler lets the response end, so the worker's read returns and the
		// downloader can finish with the cancel in hand.
		slowRelease.countDown();
		idle(downloader);

		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void savedCacheIsLoadedBackByANewService() {
		AudioCacheService service = bind("saved");
		String url = base + "/song.mp3";
		download(service, url);
		String path = service.getFilePath(url);
		// the finished download saves the cache.
		runNext(AudioCacheSaver.class);
		assertEquals("saved", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// bind clears the in-memory caches, so this service can know url only from the file the
		// saver wrote.
		service = bind("saved");
		assertEquals("saved", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.hasEntry(url));
		assertEquals(path, service.getFilePath(url));
	}

	@Test
	public void loadAndMergeAddsTheOtherCacheAndDeletesItsFile() {
		AudioCacheService service = bind("other");
		// The query makes a url distinct from the main cache's, while the server serves the same
		// bytes.
		String otherUrl = base + "/song.mp3?other";
		download(service, otherUrl);
		runNext(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath("other").exists());

		service = bind("main");
		String mainUrl = base + "/song.mp3?main";
		download(service, mainUrl);
		runNext(AudioCacheSaver.class);
		service.loadAndMerge("other");
		runNext(AudioCacheLoader.class);

		assertEquals("other", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.hasEntry(mainUrl));
		assertTrue(service.hasEntry(otherUrl));
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void downloadForAnotherCacheGoesThroughTheUpdater() throws Exception {
		AudioCacheService service = bind("first");
		String url = base + "/song.mp3";
		assertTrue(service.queueDownload(url));
		// switching saves the first cache and loads the second.
		service.selectCache("second");
		runNext(FileDownloader.class);
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		runNext(AudioCacheUpdater.class);

		Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(url, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH)).toPath()));
		// The entry went to the cache that queued it, not the one now selected.
		assertFalse(service.isTracked(url));

		// Reloading "first" from its file shows the entry was saved into that cache.
		service = bind("first");
		assertTrue(service.hasEntry(url));
	}

}
