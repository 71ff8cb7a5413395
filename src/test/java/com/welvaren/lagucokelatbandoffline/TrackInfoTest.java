/*
 * Before every test, saves a three-item playlist file with a fresh savedAt so the screen lists it
 * as written. The tests then drive Share and Track info through the activity's option and context
 * item handlers. Two local HTTP servers on free ports back the two live streams: one serves
 * /7.html with comma-separated values, and the other has no handler, so its status page answers
 * 404. Metadata for the asset comes from ShadowMediaMetadataRetriever, keyed by a data source
 * string, and tearDown stops both servers and clears those keys.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Share and Track info, on a playlist saved as the app saves it: an asset, a live stream whose
 * server serves /7.html, and a live stream whose server answers 404 to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Host host;
	private HttpServer radio;
	private HttpServer quiet;
	private Audio545289 activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		radio = server();
		radio.createContext("/7.html", exchange -> {
			// The test expects these values to show as 3 listeners, 9 peak, 100 maximum, 2 unique,
			// 128 kbps and the song text Artist - Song.
			final byte[] body = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes("UTF-8");
			// The declared length equals the body length, and close ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// No context is created on this server, so every path, /7.html included, answers 404.
		quiet = server();
		// The asset item with its artist comes first, then the two streams, giving rows 0, 1 and 2
		// in that order.
		final JSONArray items = new JSONArray()
				.put(item("track_01.mp3", "Track 1", "Asset track", "ASSET").put("artist", "Band"))
				.put(item(url(radio), "Radio", "Live radio", "LIVE_STREAM"))
				.put(item(url(quiet), "Quiet radio", "No status page", "LIVE_STREAM"));
		// Mode 0 is MODE_PRIVATE, and the file name and fields match what the manager saves.
		try (FileOutputStream out = host.app.openFileOutput("Audio545289_playlist.json", 0)) {
			// A savedAt of now keeps the file under a day old, so it is loaded rather than
			// expanded.
			out.write(new JSONObject().put("savedAt", System.currentTimeMillis())
					.put("id", "Audio545289/playlist_986808_636870_545289").put("folder", "audio")
					.put("items", items).toString().getBytes("UTF-8"));
		}
		activity = StartApp.launch(host).get();
		assertEquals(Arrays.asList("Track 1", "Radio", "Quiet radio"), StartApp.listed(activity));
	}

	@After
	public void tearDown() {
		radio.stop(0);
		quiet.stop(0);
		// Clears the descriptor transform and the added metadata so they do not carry into the
		// next test.
		DataSource.reset();
	}

	private static HttpServer server() throws Exception {
		// Port 0 takes a free port, which url() reads back.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	private static String url(final HttpServer server) {
		// The stream uri on the server's port, which Share appends for a remote track.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static JSONObject item(final String uri, final String title, final String description, final String type) throws Exception {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("trackType", type);
	}

	private String shared() {
		// Takes the next started activity off the queue, so each call consumes one share.
		final Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsThePlayingElseTheSelectedTrackElseTheTitle() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// With nothing playing or selected, the text falls back to the screen title.
		assertEquals("Listening to Playlist", shared());

		// playing: the service's now-playing text
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		// Playback does not start at once, so the test waits until the host's audio player reports
		// playing.
		host.await(() -> host.audio.isPlaying());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Track 1", shared());

		// stopped, the track stays selected and is described with its artist
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.idle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Track 1 (Band)", shared());

		// the context menu's Share sends its track, with the uri of a remote one
		activity.onContextItemSelected(new RoboMenu().add(4, 1, 0, "Share"));
		assertEquals("Listening to Radio " + url(radio), shared());
	}

	@Test
	public void trackInfoShowsMetadataOrStreamStatus() throws Exception {
		final long offset = activity.getAssets().openFd("audio/track_01.mp3").getStartOffset();
		// Maps a descriptor and its start offset to a string key, so metadata added under
		// asset@offset is found when audio/track_01.mp3 is opened.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		final DataSource asset = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		// 128000 bits per second, shown as 128 kbps.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

		Dialog info = trackInfo(0);
		// The artist appears after the title, and the artist, album and year headings stay hidden.
		assertEquals("Track 1\n\nSinger - Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		assertEquals("Asset track", text(info, R.id.description_text));
		for (final int hidden : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading}) {
			assertEquals(View.GONE, info.findViewById(hidden).getVisibility());
		}

		info = trackInfo(1);
		assertEquals("Radio\n\nArtist - Song", text(info, R.id.title_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		// Each line of the stream section comes from the /7.html values.
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("Live radio", text(info, R.id.description_text));

		info = trackInfo(2);
		// A 404 status page leaves only the playlist title and hides the stream section.
		assertEquals("Quiet radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals("No status page", text(info, R.id.description_text));
	}

	// chooses Track info for a row: the progress dialog shows, then the track info dialog
	private Dialog trackInfo(final int index) throws Exception {
		// Group 6 is Track info, and the item id picks the row.
		activity.onContextItemSelected(new RoboMenu().add(6, index, 0, "Track info"));
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Waits until the latest dialog is a showing AlertDialog, which replaces the progress
		// dialog.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		final Dialog info = ShadowDialog.getLatestDialog();
		info.dismiss();
		// Robolectric's showDialog prepares a dialog only when it makes it: drop this one so the
		// next showDialog makes and prepares it again, as Android prepares it on every show
		activity.removeDialog(2);
		return info;
	}

	private static String text(final Dialog dialog, final int id) {
		// Reads a text view from the dialog's content by id.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
