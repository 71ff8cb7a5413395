/*
 * Starts AudioCacheService's actions as intents through Host, which runs the started work on the
 * test thread, and checks each outcome by the broadcasts heard, the files on disk and the
 * service's map. A local HTTP server answers every path that starts with /page with an HTML body
 * and any other path with AUDIO, so a name ending in .mp3 does not decide what comes back.
 * Host.await polls for each outcome, running the host meanwhile, before the checks that follow it.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio download cache: downloads from a local server through AudioCacheService, its answers
 * for a cached track, a web page and a delete, the saved map, and the screen's cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Body of every non-page request, so a downloaded file must equal it byte for byte.
	 */
	private static final byte[] AUDIO = new byte[100000];
	private HttpServer server;
	private String base;
	private Host host;
	// "action uri" of every broadcast of AudioCacheService
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Robolectric's shadow reports external storage as mounted for the rest of the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which base then reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path prefix picks the body: page.mp3 gets a text/html page although it ends
			// in .mp3, while a.mp3 and b.mp3 get AUDIO as audio/mpeg.
			final boolean page = exchange.getRequestURI().getPath().startsWith("/page");
			final byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
			// The declared length is the body's exact size, so the client reads a fixed-length
			// response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
				AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_SAVED }) {
			filter.addAction(action);
		}
		// A filter without the default category refuses any intent that carries it, so adding it
		// lets such broadcasts match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM);
				// The greedy pattern strips everything up to the last dot of the action, so a
				// broadcast is recorded as DOWNLOADED, a space and its uri, or as a bare trailing
				// space when it has no EXTRA_FROM.
				heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + (from != null ? from : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Only queues the start; nothing runs until Host idles or awaits.
	 */
	private void request(final String action, final String extra, final String value) {
		host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
	}

	@Test
	public void downloadsAnswersFromCacheRefusesPagesSavesAndDeletes() throws Exception {
		final String a = base + "a.mp3", b = base + "b.mp3", page = base + "page.mp3";
		request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM, a);
		request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM, b);
		// Both downloads are requested before the wait, so they may finish in either order; the
		// condition waits for both.
		host.await(() -> heard.contains("DOWNLOADED " + a) && heard.contains("DOWNLOADED " + b));
		// getFilePath must place the file in the map's directory, and the file must hold the
		// served bytes.
		final File fileA = new File(host.cache.getFilePath(a));
		assertEquals(new File(host.cache.cacheMap.getDirectory()), fileA.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(fileA.toPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.cache.getFilePath(b)).toPath()));
		assertTrue(host.cache.isCached(a) && host.cache.isCached(b));

		// A second download of a cached uri must answer ALREADY_IN_CACHE and leave the service's
		// foreground state stopped.
		request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM, a);
		host.idle();
		assertTrue(heard.contains("ALREADY_IN_CACHE " + a));
		assertTrue(shadowOf(host.cache).isForegroundStopped());

		// page.mp3 is served as text/html, so its download ends in ERROR, broadcast with no uri,
		// and no file stays behind.
		request(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM, page);
		host.await(() -> host.cache.getItem(page).state == CacheItem.CacheState.ERROR);
		assertTrue(heard.contains("ERROR "));
		assertFalse(host.cache.isCached(page) || new File(host.cache.getFilePath(page)).exists());

		// the map saved under a name loads back, from a fresh registry, with its entries
		request(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
		host.await(() -> heard.contains("SAVED "));
		// Clears the registry entry for the name, so the load below has to build a new map rather
		// than find the old one.
		AudioCacheService.registerMap("saved.dat", null);
		request(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
		host.await(() -> AudioCacheService.findMap("saved.dat") != null);
		final AudioCacheMap loaded = AudioCacheService.findMap("saved.dat");
		// A different object with the same entries, the ERROR state of page included.
		assertTrue(loaded != host.cache.cacheMap && loaded.isCached(a) && loaded.isCached(b));
		assertEquals(fileA.getPath(), loaded.getFilePath(a));
		assertEquals(CacheItem.CacheState.ERROR, loaded.getState(page));

		// Deleting a removes only its file; b's file stays.
		request(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM, a);
		host.await(() -> heard.contains("DELETED " + a));
		assertFalse(fileA.exists() || host.cache.isCached(a));
		assertTrue(new File(host.cache.getFilePath(b)).exists());
	}

	@Test
	public void screenBindsTheCacheAndMergesItsOwnFileOnce() throws Exception {
		// Saved under the screen's own file name before launch, with own.mp3 named and flagged.
		final AudioCacheMap own = new AudioCacheMap(null);
		own.setFileName(base + "own.mp3", "own.mp3");
		own.setFlag(base + "own.mp3", true);
		own.save(host.app, "Audio545289_cache.dat");
		final File ownFile = host.app.getFileStreamPath("Audio545289_cache.dat");

		// The first launch must switch the service to audio_cache.dat, merge the own file's entry
		// into it, delete that file and record its name as not found.
		StartApp.launch(host);
		assertEquals("audio_cache.dat", host.cache.currentFile);
		host.await(() -> !ownFile.exists());
		assertTrue(host.cache.isCached(base + "own.mp3"));
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio545289_cache.dat"));

		// a later start leaves a new file of that name alone
		final AudioCacheMap later = new AudioCacheMap(null);
		later.setFlag(base + "later.mp3", true);
		later.save(host.app, "Audio545289_cache.dat");
		StartApp.launch(host);
		assertTrue(ownFile.exists());
		assertFalse(host.cache.isReady(base + "later.mp3"));
	}

	@Test
	public void playAfterDownloadPlaysTheTrack() throws Exception {
		final String uri = base + "song.mp3";
		// A playlist with one REMOTE track on the local server, written to the file the screen
		// reads on launch.
		final JSONObject playlist = new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", "saved")
				.put("title", "Saved").put("items", new JSONArray().put(
						new JSONObject().put("uri", uri).put("title", "Remote song").put("trackType", "REMOTE")));
		try (FileOutputStream out = host.app.openFileOutput("Audio545289_playlist.json", Context.MODE_PRIVATE)) {
			out.write(playlist.toString().getBytes("UTF-8"));
		}
		final Audio545289 activity = StartApp.launch(host).get();
		assertEquals("[Remote song]", StartApp.listed(activity).toString());

		// Selecting context item 11 must lead to a download of uri, its file in the cache, and
		// that same uri playing.
		activity.onContextItemSelected(new RoboMenu().add(11, 0, 0, "x"));
		host.await(() -> host.audio.getState() == AudioService.State.Playing);
		assertTrue(heard.contains("DOWNLOADED " + uri) && new File(host.cache.getFilePath(uri)).exists());
		assertEquals(uri, host.audio.getCurrentItem().uri);
	}
}
