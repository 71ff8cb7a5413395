/*
 * Checks the three Set as items of the playlist's context menu. With both accesses granted, each
 * item writes a file as long as its track's asset, makes it the default sound of its type and
 * sends RINGTONE_SET. A refused write-settings request, a denied storage permission and a live
 * stream each set nothing and broadcast nothing. Robolectric shadows grant the accesses, and a
 * receiver registered in setUp collects every broadcast action.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The context menu's Set as ringtone, notification sound and alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Prefix of the service's broadcast actions; the receiver listens for RINGTONE_SET and ERROR.
	 */
	private static final String PREFIX = "com.welvaren.lagucokelatbandoffline.SetRingtoneService.";
	/**
	 * Index i is the type that menu group i + 1 sets: group 1 is the ringtone, group 2 the
	 * notification sound and group 3 the alarm sound.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

	private Host host;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		// External storage reports as mounted in every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	// write-settings access, as Settings.System.canWrite reads it: the app op
	private void canWrite(final boolean allowed) {
		// MODE_ERRORED denies the op, so the write-settings check reads false.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void grantBoth() {
		canWrite(true);
		// The runtime storage permission, which is granted alongside write-settings access.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static boolean choose(final Audio545289 activity, final int group, final int track) {
		// A one-item menu supplies a MenuItem with the chosen group and item id: the group picks
		// the action and the item id picks the track row.
		return activity.onContextItemSelected(new RoboMenu().add(group, track, 0, "x"));
	}

	private void assertNothingSet() {
		for (final int type : TYPES) {
			// None of the three defaults may be set, and no broadcast at all, ERROR included, may
			// have arrived.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
		}
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void eachItemMakesItsTrackTheDefaultSoundOfItsType() throws Exception {
		grantBoth();
		final Audio545289 activity = StartApp.launch(host).get();
		for (int i = 0; i < TYPES.length; i++) {
			// For i = 2, group 3 sets the alarm sound from track row 2, whose asset is
			// audio/track_03.mp3. Each pass adds one broadcast, so broadcasts.get(i) belongs to
			// this item.
			assertTrue(choose(activity, i + 1, i));
			host.idle();
			assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[i]);
			assertNotNull(uri);
			final String path;
			// The default uri points at a media row, and its DATA column gives the path of the
			// written file.
			try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				assertTrue(cursor.moveToFirst());
				path = cursor.getString(0);
			}
			final File file = new File(path);
			assertTrue(path, file.exists());
			// Matching the asset's length shows the whole track was written.
			assertEquals(assetLength("audio/track_0" + (i + 1) + ".mp3"), file.length());
		}
	}

	private long assetLength(final String name) throws Exception {
		// Counts bytes one read at a time, so the result does not depend on what available()
		// reports for an asset stream.
		long length = 0;
		try (InputStream in = host.app.getAssets().open(name)) {
			while (in.read() != -1) {
				length++;
			}
		}
		return length;
	}

	@Test
	public void aRefusedPermissionSetsNothing() throws Exception {
		canWrite(false);
		final Audio545289 activity = StartApp.launch(host).get();
		// no write-settings access: the screen explains, and the user says no
		choose(activity, 1, 0);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertFalse(dialog.isShowing());
		// The refusal opens no settings screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// write-settings access, but the storage permission is denied
		canWrite(true);
		choose(activity, 2, 0);
		// Delivers a denial of the storage permission as the result of request code 2.
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		host.idle();
		assertNothingSet();
	}

	@Test
	public void aLiveStreamIsRefusedWithItsToast() throws Exception {
		grantBoth();
		// A savedAt of now keeps the file fresh, so it is listed as written, with its one
		// LIVE_STREAM item.
		final String json = "{\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"Audio545289/playlist_986808_636870_545289\","
				+ "\"folder\":\"audio\",\"items\":[{\"uri\":\"http://127.0.0.1:1/stream\",\"title\":\"Radio\","
				+ "\"description\":\"Live\",\"trackType\":\"LIVE_STREAM\"}]}";
		try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "Audio545289_playlist.json"))) {
			out.write(json.getBytes("UTF-8"));
		}
		final Audio545289 activity = StartApp.launch(host).get();
		assertEquals("Radio", StartApp.listed(activity).get(0));
		choose(activity, 3, 0);
		host.idle();
		// Group 3 is the alarm sound, and its name fills the toast's placeholder.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}
}
