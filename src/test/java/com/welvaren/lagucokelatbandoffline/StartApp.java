/*
 * Supplies the launch, layout and list-reading helpers the other tests share. Its own test prints
 * the screen's title, listed tracks and now-playing text, then draws the laid-out window into a
 * PNG. Every launch goes through the same sequence: launcher intent, full activity setup, a host
 * idle, then a fixed 480 by 800 layout, so listed() reads the same rows in every test.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches Audio545289 from the launcher, prints what the screen lists and writes
 * a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	// launches the playlist screen as the launcher does, with the host running its services
	static ActivityController<Audio545289> launch(final Host host) throws Exception {
		// The same MAIN and LAUNCHER intent the launcher sends, aimed at Audio545289 by class
		// name.
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(host.app, Audio545289.class.getName());
		// setup takes the activity through create, start and resume to visible. The host then
		// idles before the fixed layout gives the list its rows.
		final ActivityController<Audio545289> controller = Robolectric.buildActivity(Audio545289.class, intent).setup();
		host.idle();
		layout(controller.get());
		return controller;
	}

	static void layout(final Audio545289 activity) {
		final View decor = activity.getWindow().getDecorView();
		// EXACTLY 480 by 800 pixels, so every test lays out the same rows.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	// the titles of the list's rows, as shown
	static List<String> listed(final Audio545289 activity) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		final List<String> titles = new ArrayList<>();
		// Counts only attached children, so rows outside the 800-pixel layout, or not yet laid
		// out, are absent.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void start() throws Exception {
		final Audio545289 activity = launch(new Host()).get();
		System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
		for (final String title : listed(activity)) {
			System.out.println("  " + title);
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		final View decor = activity.getWindow().getDecorView();
		// Sized from the decor's last layout, 480 by 800. NATIVE graphics mode makes draw produce
		// real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, whose target folder must
		// already exist.
		final File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
