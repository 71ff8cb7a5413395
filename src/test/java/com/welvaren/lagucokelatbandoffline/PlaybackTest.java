/*
 * Each test builds a Host, launches the screen and drives it through clicks, menu items and seek
 * bar callbacks, then idles the host so the AudioService work they started has run before the
 * assertions. Every track lasts 5 s under Host's media info, so a track's end is reached by moving
 * the main looper's clock 6 s. Modes are read back from the screen's shared preferences, and
 * states and positions straight from the bound service.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Playback from the started screen: the music controls drive AudioService, and the repeat and
 * shuffle modes decide what plays after a track ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private Host host;
	private Audio545289 activity;

	/**
	 * Launches through StartApp with this test's Host, so the screen's binds reach host.audio.
	 */
	private void start() throws Exception {
		host = new Host();
		activity = StartApp.launch(host).get();
	}

	/**
	 * Each helper idles the host afterwards, so the service work the action started has run before
	 * the next check.
	 */
	private void tap(final int id) throws Exception {
		activity.findViewById(id).performClick();
		host.idle();
	}

	private void select(final int id) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		host.idle();
	}

	/**
	 * Lays the list out first, since a RecyclerView that has had no layout has no child rows to
	 * click.
	 */
	private void playRow(final int row) throws Exception {
		StartApp.layout(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.idle();
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(final int id) {
		return activity.findViewById(id).getVisibility();
	}

	// lets the 5 s track that plays now run to its end
	private void finishTrack() throws Exception {
		// 6 s passes the 5 s length Host gives every track, so the completion fires; idle then
		// runs the work it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		host.idle();
	}

	/**
	 * Preference file where the screen saves its modes; null when the key was never stored.
	 */
	private String stored(final String key) {
		return host.app.getSharedPreferences("com.welvaren.lagucokelatbandoffline.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void controlsPlayPauseSeekSkipAndStop() throws Exception {
		start();
		playRow(0);
		assertEquals(AudioService.State.Playing, host.audio.getState());
		assertEquals("Track 1", text(R.id.track_title));
		// The 5000 ms from Host's media info, formatted as 0:05.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));

		final SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, fromUser true, moving to 2000 ms, which shows
		// as 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.idle();
		assertEquals(2000, host.audio.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));

		tap(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		final int pausedAt = host.audio.getCurrentPosition();
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// the current time blinks while paused, 500 ms on and off
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// play resumes where the pause left the track
		tap(R.id.play);
		assertEquals(AudioService.State.Playing, host.audio.getState());
		// At least pausedAt, since the position may move on once playback runs again.
		assertTrue(host.audio.getCurrentPosition() >= pausedAt);
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		tap(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		// prev from Track 2 gives Track 1, and a second prev wraps round to the last of the three
		// tracks.
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Track 3", text(R.id.track_title));
		assertEquals(AudioService.State.Playing, host.audio.getState());

		// Stop is a menu item, not a button, so it goes through onOptionsItemSelected.
		select(R.id.stop);
		assertEquals(AudioService.State.Stopped, host.audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}

	// a launch with a track to play plays it, and a rotation leaves the track chosen since
	@Test
	public void autoPlayTrackPlaysOnLaunchAndNotAgainOnRotation() throws Exception {
		host = new Host();
		// AutoPlayTrack counts from zero, so 1 makes the launch play Track 2.
		final ActivityController<Audio545289> controller = Robolectric.buildActivity(Audio545289.class,
				new Intent(host.app, Audio545289.class).putExtra("AutoPlayTrack", 1)).setup();
		activity = controller.get();
		host.idle();
		assertEquals("Track 2", host.audio.getNowPlayingText());
		tap(R.id.next);
		assertEquals("Track 3", host.audio.getNowPlayingText());

		// a rotation, in which the saved playlist reaches the new screen before the service connects
		final Bundle state = new Bundle();
		// Tears the first screen down as a rotation would, keeping its state to hand to the new
		// one.
		controller.saveInstanceState(state).pause().stop().destroy();
		final ActivityController<Audio545289> rotated = Robolectric.buildActivity(Audio545289.class, controller.getIntent()).create(state).start();
		// Runs the started services one at a time and delivers their local broadcasts at once, all
		// before the new screen resumes, so the order described above holds.
		while (host.runService(0)) {
			ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(host.app), "executePendingBroadcasts");
		}
		rotated.restoreInstanceState(state).postCreate(state).resume().visible();
		host.idle();
		assertEquals(AudioService.State.Playing, host.audio.getState());
		// The track chosen before the rotation keeps playing, not the one AutoPlayTrack names.
		assertEquals("Track 3", host.audio.getNowPlayingText());
	}

	@Test
	public void repeatAndShuffleDecideWhatPlaysAfterATrackEnds() throws Exception {
		start();

		// repeat off: the last track's end stops playback
		playRow(2);
		finishTrack();
		assertEquals(AudioService.State.Stopped, host.audio.getState());

		// the repeat indicator cycles off, one, all
		tap(R.id.indicator_repeat);
		// One tap moves the mode from off to ONE_TRACK, which the screen stores at once.
		assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
		playRow(1);
		finishTrack();
		assertEquals(AudioService.State.Playing, host.audio.getState());
		// Row 1 plays again rather than moving on to row 2.
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

		tap(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		playRow(2);
		finishTrack();
		// ALL_TRACKS wraps from the last row back to Track 1.
		assertEquals("Track 1", host.audio.getNowPlayingText());

		// shuffle, until its order differs from the sequence at its first step
		List<Integer> order;
		do {
			select(R.id.shuffle_mode_on);
			order = host.audio.getPlaylist().shuffleOrder;
		} while (order.get(1) == order.get(0) + 1);
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		// Plays the first entry of the shuffle order; its end must move to the second entry, not
		// to the next row.
		playRow(order.get(0));
		finishTrack();
		assertEquals(AudioService.State.Playing, host.audio.getState());
		assertEquals((int) order.get(1), host.audio.getPlaylist().getCurrentIndex());
	}
}
