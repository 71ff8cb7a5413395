/*
 * Drives the playlist manager through the real screen and checks four things together: the order
 * of its local broadcasts, the status it stores, the saved JSON file and the rows the list shows.
 * A receiver registered before each test and removed after it records every broadcast into one
 * list. Between launches the tests rewrite, backdate or delete the file to force the fresh, stale
 * and missing cases. Cancellation is injected by a preference listener: when the stored status
 * turns to a chosen value, the listener calls the manager's onStartCommand with CANCEL from inside
 * that change.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist and its saved file: the screen gets its playlist through the playlist manager,
 * which expands it from the track arrays, saves it and loads it back while it is under a day old.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Fully qualified manager name. It serves as the name of the preferences file that holds the
	 * STATUS key, and as the prefix of every broadcast and action string.
	 */
	private static final String MANAGER = "com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE);
	/**
	 * The file the manager saves to and loads from. Tests edit it between launches, so the listed
	 * titles show whether the file or the track arrays supplied the playlist.
	 */
	private final File file = new File(app.getFilesDir(), "Audio545289_playlist.json");
	/**
	 * Titles from the track arrays, the list expected after any expansion.
	 */
	private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio545289_track_titles));
	// the manager's broadcasts as name/status: the status the broadcast carries, else the stored one
	private final List<String> sent = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String status = intent.getStringExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.STATUS");
			// Cuts the prefix plus the 11 characters of ".broadcast.", so MANAGER +
			// ".broadcast.PLAYLIST_SAVED" becomes PLAYLIST_SAVED. The stored status is read on
			// delivery, not when the broadcast is sent, so the expected PLAYLIST_EXPANDED/SAVED
			// means the save had finished by the time that broadcast arrived.
			sent.add(intent.getAction().substring(MANAGER.length() + 11) + "/" + (status != null ? status : prefs.getString("STATUS", null)));
		}
	};
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly, and so the lambda
	 * can unregister itself by name.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener cancel;
	private Host host;

	@Before
	public void listen() {
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + ".broadcast." + name);
		}
		// Lets broadcasts that carry CATEGORY_DEFAULT match too; intents with no category match
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void unlisten() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void firstStartExpandsAndSavesNextStartListsTheFileRefreshExpandsAgain() throws Exception {
		ActivityController<Audio545289> screen = StartApp.launch(host);
		assertEquals(titles, StartApp.listed(screen.get()));
		// With no file yet, the load reports NOT_FOUND, and then the arrays are expanded and
		// saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED/SAVED", "PLAYLIST_SAVED/SAVED"), sent);
		final JSONObject json = saved();
		// Saved items follow array order, so item 2 holds the third title.
		assertEquals(titles.get(2), json.getJSONArray("items").getJSONObject(2).getString("title"));

		// the next start lists what the file holds, and expands nothing
		close(screen, host);
		// Renaming item 0 marks the file, so a list that starts with Saved 1 can only come from
		// loading it.
		json.getJSONArray("items").getJSONObject(0).put("title", "Saved 1");
		write(json);
		sent.clear();
		screen = StartApp.launch(host);
		assertEquals(Arrays.asList("Saved 1", titles.get(1), titles.get(2)), StartApp.listed(screen.get()));
		// A fresh file is loaded without any expansion, yet the manager still saves once after
		// loading.
		assertEquals(Arrays.asList("PLAYLIST_LOADED/FRESH", "PLAYLIST_SAVED/SAVED"), sent);

		// Refresh expands the arrays again, its progress shown until PLAYLIST_EXPANDED
		final MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(screen.get().onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.idle();
		assertFalse(refresh.isActionViewExpanded());
		// The rows change only on a new layout pass, which launch ran before and nothing since
		// has.
		StartApp.layout(screen.get());
		assertEquals(titles, StartApp.listed(screen.get()));
		// The expansion overwrote the file and dropped the Saved 1 edit.
		assertEquals(titles.get(0), saved().getJSONArray("items").getJSONObject(0).getString("title"));
		close(screen, host);
	}

	@Test
	public void staleFileIsExpandedAgainAndLoadWithoutFilenameFails() throws Exception {
		// The first launch creates the file, and close idles so the save is finished before the
		// file is read.
		close(StartApp.launch(host), host);
		final JSONObject json = saved();
		// Moves savedAt back two days of milliseconds, past the one-day limit, so the next load
		// reports STALE and the Old 1 title must not be listed.
		final long old = json.getLong("savedAt") - 2 * 86400000L;
		json.getJSONArray("items").getJSONObject(0).put("title", "Old 1");
		write(json.put("savedAt", old));
		sent.clear();
		final ActivityController<Audio545289> screen = StartApp.launch(host);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_EXPANDED/SAVED", "PLAYLIST_SAVED/SAVED"), sent);
		assertEquals(titles, StartApp.listed(screen.get()));
		// The new save stamps a later savedAt.
		assertTrue(saved().getLong("savedAt") > old);
		close(screen, host);

		sent.clear();
		// A LOAD with a null data uri carries no filename, so the manager reports ERROR_LOADING
		// both as a broadcast and as its stored status.
		app.startService(new Intent(MANAGER + ".action.LOAD", null, app, Audio545289_PlaylistManager.class));
		host.idle();
		assertEquals(Collections.singletonList("ERROR/ERROR_LOADING"), sent);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio545289_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelStopsARunningLoadAndARunningExpansion() throws Exception {
		// Leaves a saved file behind, so the next launch begins with a load.
		close(StartApp.launch(host), host);

		// a load of a good file, cancelled while it runs, lists nothing
		host = cancelling(PlaylistStatus.LOADING);
		sent.clear();
		ActivityController<Audio545289> screen = StartApp.launch(host);
		// Only the error is broadcast: the cancelled load sends no PLAYLIST_LOADED and triggers no
		// expansion.
		assertEquals(Collections.singletonList("ERROR/CANCELLED_LOADING"), sent);
		assertEquals(Collections.emptyList(), StartApp.listed(screen.get()));
		close(screen, host);

		// with no file, the expansion that follows, cancelled while it runs, lists and saves nothing
		assertTrue(file.delete());
		host = cancelling(PlaylistStatus.EXPANDING);
		sent.clear();
		screen = StartApp.launch(host);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "ERROR/CANCELLED_EXPANDING"), sent);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio545289_PlaylistManager.getStatus(app));
		assertEquals(Collections.emptyList(), StartApp.listed(screen.get()));
		// The cancelled expansion wrote no file.
		assertFalse(file.exists());
		screen.pause().stop().destroy();
	}

	// a new Host whose playlist manager is sent CANCEL, as Android delivers it, when its status turns to the one given
	private Host cancelling(final PlaylistStatus when) {
		final Host next = new Host();
		cancel = (preferences, key) -> {
			// The listener fires for any key, so it compares the changed key's value with the
			// status name. On a match it unregisters first, so CANCEL is sent only once.
			if (when.name().equals(preferences.getString(key, null))) {
				preferences.unregisterOnSharedPreferenceChangeListener(cancel);
				// Calls the manager instance the new host keeps, synchronously, from inside the
				// status change.
				next.services.get(Audio545289_PlaylistManager.class).onStartCommand(
						new Intent(MANAGER + ".action.CANCEL", null, app, Audio545289_PlaylistManager.class), 0, 0);
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(cancel);
		return next;
	}

	/**
	 * Pauses, stops and destroys the screen, then idles the host. The tests rely on this idle for
	 * the save to be in the file afterwards.
	 */
	private static void close(final ActivityController<Audio545289> screen, final Host host) throws Exception {
		screen.pause().stop().destroy();
		host.idle();
	}

	private JSONObject saved() throws Exception {
		// Reads the whole file as UTF-8 and parses it; this throws if the file is missing.
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void write(final JSONObject json) throws Exception {
		// Replaces the file's content with the edited JSON, written as UTF-8.
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
