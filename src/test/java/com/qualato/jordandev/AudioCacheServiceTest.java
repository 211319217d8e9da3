/*
 * Robolectric tests that drive AudioCacheService through its public methods and through start
 * intents, then run by hand each worker service it starts. A local HTTP server on a free port
 * serves a 20000-byte song at /song.mp3, an HTML page for every other path and a 404 status for
 * /missing.mp3, and it records each request's Accept header. A local broadcast receiver collects
 * every cache broadcast into a list, which tests search after idling the main looper. setUp points
 * java.io.tmpdir at the app cache folder; tearDown restores it, destroys the service and stops the
 * server.
 */
package com.qualato.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioCacheService as the host does: each service that it starts is built with the intent it
 * was started with and run, and the main looper delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every extra key is this prefix plus a name such as FILENAME or FROM_URI.
	 */
	private static final String EXTRA = "com.example.jordandev.extra.";
	/**
	 * setUp registers the receiver for this prefix joined with each listed broadcast name.
	 */
	private static final String BROADCAST = "com.example.jordandev.AudioCache.broadcast.";
	/**
	 * Shared across tests and refilled in setUp; each byte is its index cast to byte, so the
	 * values wrap every 256 bytes.
	 */
	private static final byte[] SONG = new byte[20000];

	private Application context;
	private String tmpdir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Written on the HTTP server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;
	/**
	 * Filled only while idle() runs the main looper, since that is where local broadcasts are
	 * delivered.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Android sets the temporary directory to the app's cache folder.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "CANCELLED", "LOADED", "ALREADY_IN_CACHE",
				"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// create() runs onCreate only; tests then call the service's methods or onStartCommand
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();

		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which url() reads back after binding.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				accept = exchange.getRequestHeaders().getFirst("Accept");
				String path = exchange.getRequestURI().getPath();
				// Only /song.mp3 gets audio bytes; every other path, /missing.mp3 included, gets
				// the short HTML body.
				byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type",
						path.equals("/song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
				// The body length is sent up front, so the response has a fixed length rather than
				// being chunked.
				exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// A test that has already destroyed the service sets controller to null, which skips a
		// second destroy here.
		if (controller != null) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// Restored so the changed temporary directory does not leak into later tests.
		System.setProperty("java.io.tmpdir", tmpdir);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String filename, boolean onlyIfChanged) {
		Intent intent = new Intent("com.example.jordandev.AudioCache.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
		// Calls onStartCommand with flags 0 and start id 1 on the already-created service, so it
		// handles the intent on the instance the test inspects.
		service.onStartCommand(intent, 0, 1);
	}

	private Intent nextStarted() {
		// Pops the next intent passed to startService, or returns null when none is queued.
		return shadowOf(context).getNextStartedService();
	}

	private void idle() {
		// Runs every task queued on the main looper, which delivers pending local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the service that the intent names, hands it the intent as its worker thread does, and delivers its broadcasts. */
	private void run(Intent intent) throws Exception {
		// The worker class comes from the intent's component, e.g. AudioCacheSaver for a save.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Passing the intent to buildService makes it the service's start intent before onCreate
		// runs.
		ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
		// getDeclaredMethod finds onHandleIntent only if the worker class declares it itself, and
		// setAccessible lets the call bypass its access level.
		Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(started.get(), intent);
		// The worker is destroyed once its intent is handled, and the idle then delivers the
		// broadcasts it sent.
		started.destroy();
		idle();
	}

	private void runStarted() throws Exception {
		Intent intent;
		// Keeps going until the queue is empty, so services started by a worker that has just run
		// are run as well.
		while ((intent = nextStarted()) != null) {
			run(intent);
		}
	}

	/** The last broadcast of that name, waiting up to five seconds for work off the main thread. */
	private Intent awaitBroadcast(String name) throws InterruptedException {
		// 500 rounds of 10 ms give the five-second limit; each round first idles so that
		// broadcasts posted from other threads arrive.
		for (int i = 0; i < 500; i++) {
			idle();
			// Searches from the end, so a repeated name yields its latest broadcast.
			for (int j = broadcasts.size() - 1; j >= 0; j--) {
				if ((BROADCAST + name).equals(broadcasts.get(j).getAction())) {
					return broadcasts.get(j);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + name + " broadcast");
	}

	private String download(String path) throws Exception {
		String uri = url(path);
		// An accepted request queues exactly one worker, which the next line runs to completion.
		assertTrue(service.downloadFile(uri));
		run(nextStarted());
		return uri;
	}

	@Test
	public void downloadLandsInTheCacheAndPlays() throws Exception {
		String uri = url("/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);

		// The autoplay pending intent is expected to fire once the file is in the cache, as the
		// last assertion checks.
		assertTrue(service.downloadWithOptions(uri, false, true, autoplay));
		// Before the worker runs, the item is QUEUED and a foreground notification is already
		// showing.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		run(nextStarted());

		// The worker asks the server for audio only.
		assertEquals("audio/*", accept);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.isDownloaded(uri));
		File file = new File(service.getItemFilePath(uri));
		// The cached file lies directly in the cache directory and keeps the URI's .mp3 extension.
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertTrue(file.getName().endsWith(".mp3"));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		Intent downloaded = awaitBroadcast("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// The autoplay intent goes out as a normal context broadcast, not through the local
		// broadcast manager.
		assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		String uri = download("/song.mp3");
		File file = new File(service.getItemFilePath(uri));

		assertTrue(service.deleteFile(uri));
		Intent deleted = awaitBroadcast("DELETED");

		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
		// Deleting keeps the entry but returns it to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
		start("SAVE_CACHE", "first-index", false);
		runStarted();
		start("LOAD_CACHE", "first-index", false);
		runStarted();
		String uri = url("/song.mp3");
		service.downloadFile(uri);
		// The download worker's intent is held back so that it runs only after the cache file has
		// changed.
		Intent download = nextStarted();
		// The service switches to another cache file while the download runs.
		start("LOAD_CACHE", "second-index", false);
		runStarted();

		run(download);
		// Broadcasts from the download itself are dropped, so the DOWNLOADED broadcast awaited
		// below must be sent after this point.
		broadcasts.clear();
		runStarted();

		assertEquals(uri, awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// Reads first-index straight from storage to prove that the finished download was recorded
		// in the file that was current when it began.
		AudioCacheMap saved = AudioCacheLoader.read(context, "first-index");
		assertTrue(saved.isDownloaded(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
	}

	@Test
	public void downloadsThatAreNotNeededOrFailSayWhy() throws Exception {
		// Asked again for a downloaded URI whose file exists: nothing is fetched.
		String song = download("/song.mp3");
		broadcasts.clear();
		assertTrue(service.downloadFile(song));
		// No worker is queued, because the file is already on disk.
		assertNull(nextStarted());
		assertEquals(CacheItem.Status.READY, service.getItem(song).status);
		assertTrue(service.isDownloaded(song));
		assertEquals(service.getItemFilePath(song),
				awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Neither that nor a request with no URI starts a download, so no notification stays up.
		assertFalse(service.downloadFile(""));
		// With no download started, the foreground notification is taken down again.
		assertTrue(shadowOf(service).isForegroundStopped());

		// A web page instead of audio, and an HTTP error: the item is in error and nothing is kept.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			broadcasts.clear();
			String uri = download(path);
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			// download() has already idled, so the ERROR broadcast is the last one in the list.
			assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
			assertFalse(new File(service.getItemFilePath(uri)).exists());
		}

		// A file that cannot be deleted (here a folder that is not empty) is reported.
		String folder = url("/folder");
		// The file name is set on cacheMap directly, so the item gets a path without any download.
		service.cacheMap.setFileName(folder, "folder");
		service.setItemPinned(folder, true);
		String path = service.getItemFilePath(folder);
		// A folder holding a child cannot be removed with a plain file delete, which makes
		// deleteFile fail.
		assertTrue(new File(path, "child").mkdirs());
		broadcasts.clear();
		assertTrue(service.deleteFile(folder));
		assertEquals(context.getString(R.string.unable_to_delete_file, path),
				awaitBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// After the failed delete the item still counts as downloaded.
		assertTrue(service.isDownloaded(folder));
	}

	@Test
	public void saveCacheWritesTheIndexFile() throws Exception {
		service.setItemStatus(url("/song.mp3"), CacheItem.Status.READY);
		// onlyIfChanged is true, so the save goes ahead only because of the status change above.
		start("SAVE_CACHE", "saved-index", true);

		Intent saver = nextStarted();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		run(saver);

		// getFileStreamPath resolves the name in the app's private files folder, where the index
		// is written.
		assertTrue(context.getFileStreamPath("saved-index").exists());
		assertEquals("saved-index", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void loadCacheAdoptsTheSavedIndex() throws Exception {
		String uri = url("/song.mp3");
		// Saved as QUEUED with size 42, then changed to ERROR, so the load must bring back the
		// saved values.
		service.setItemSizeAndStatus(uri, 42, CacheItem.Status.QUEUED);
		start("SAVE_CACHE", "loaded-index", false);
		runStarted();
		service.setItemStatus(uri, CacheItem.Status.ERROR);

		start("LOAD_CACHE", "loaded-index", false);
		runStarted();

		assertEquals("loaded-index", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
		assertEquals(42, service.getItem(uri).size);
	}

	@Test
	public void mergeAndDeleteLoadJoinsTheCurrentCache() throws Exception {
		String old = url("/old.mp3");
		String current = url("/current.mp3");
		// A second service instance writes old-index, so its item is unknown to the service under
		// test.
		ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
		other.get().setItemStatus(old, CacheItem.Status.READY);
		other.get().onStartCommand(new Intent("com.example.jordandev.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "old-index"), 0, 1);
		runStarted();
		other.destroy();
		service.setItemStatus(current, CacheItem.Status.READY);

		// The loader is run directly with MERGE_AND_DELETE, which adds old-index's items to the
		// current cache instead of replacing them.
		run(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-index")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertEquals("old-index", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isInCache(old));
		assertTrue(service.isInCache(current));
		// After the merge no cache map is registered under the old name.
		assertNull(AudioCacheService.findCacheMap("old-index"));
		// The index file is removed off the main thread, so this polls for up to five seconds.
		for (int i = 0; i < 500 && context.getFileStreamPath("old-index").exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(context.getFileStreamPath("old-index").exists());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientQueriesAndEditsItems() {
		String uri = url("/song.mp3");
		// onBind returns a ServiceBinder whose getService gives back the service itself; the
		// generic cast is unchecked, hence the suppression.
		AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(
				new Intent(context, AudioCacheService.class))).getService();

		manager.setItemSizeAndStatus(uri, 1000, CacheItem.Status.DOWNLOADING);
		idle();
		// This relies on the status change being the first broadcast sent after
		// setItemSizeAndStatus.
		Intent change = broadcasts.get(0);
		assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
		assertTrue(manager.isInCache(uri));
		assertFalse(manager.isDownloaded(uri));
		manager.setItemSize(uri, 5);
		manager.setItemPinned(uri, true);
		manager.setItemStatus(uri, CacheItem.Status.READY);
		assertEquals(5, manager.getItem(uri).size);
		assertEquals(CacheItem.Status.READY, manager.getItem(uri).status);
		assertTrue(manager.isDownloaded(uri));
		// With no file name set, the path and the name are both empty, even though the item counts
		// as downloaded.
		assertEquals("", manager.getItemFilePath(uri));
		assertEquals("", manager.getItemFileName(uri));

		assertFalse(manager.isInCache(url("/other.mp3")));
		// Asking for an unknown URI returns an item with READY status without adding it to the
		// cache.
		assertEquals(CacheItem.Status.READY, manager.getItem(url("/other.mp3")).status);
	}

	@Test
	public void fullCacheDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
		String pinned = url("/pinned.mp3");
		String eldest = url("/eldest.mp3");
		service.setItemPinned(pinned, true);
		service.cacheMap.setFileName(eldest, "eldest.mp3");
		File file = new File(service.getItemFilePath(eldest));
		// mkdirs returns false if the folder already exists, so this needs a cache folder that
		// does not exist yet.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

		// pinned and eldest plus URIs 2 to N make N+1 entries for a default size N, one more than
		// the cache holds, so exactly one is evicted; with N = 10, /2 to /10 add nine entries,
		// eleven in all.
		for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
			service.setItemStatus(url("/" + i), CacheItem.Status.READY);
		}

		assertFalse(service.isInCache(eldest));
		assertTrue(service.isInCache(pinned));
		assertTrue(service.isInCache(url("/2")));
		// Eviction also deletes the evicted item's file from disk.
		assertFalse(file.exists());
		Intent deleted = awaitBroadcast("DELETED");
		assertEquals(eldest, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void indexIsSavedOnlyWhenChanged() throws Exception {
		start("SAVE_CACHE", "rules-index", true);
		// Nothing has changed yet, so a save with onlyIfChanged queues no saver.
		assertNull(nextStarted());

		// A missing index file: the service reports an error, and the name stays current.
		start("LOAD_CACHE", "missing-index", false);
		runStarted();
		// The load fails, yet later saves still go to missing-index.
		assertNotNull(awaitBroadcast("ERROR"));

		// A change is saved to the current file when the service ends.
		service.setItemStatus(url("/song.mp3"), CacheItem.Status.READY);
		// Destroying the service saves its unsaved change to the current index name.
		controller.destroy();
		// Cleared so that tearDown does not destroy the service a second time.
		controller = null;
		Intent saver = nextStarted();
		assertEquals("missing-index", saver.getStringExtra(EXTRA + "FILENAME"));
	}
}
