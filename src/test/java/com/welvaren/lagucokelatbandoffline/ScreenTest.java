/*
 * Checks two things. First, the playlist screen as launched: the stock track titles, the stopped
 * player controls and the toolbar menu with its submenus. Second, how AspectRatioImageView
 * measures under AT_MOST 300 specs. The view cases build attribute sets in code and place the view
 * alone, under a matching ancestor or in a window with no match, to show when parentId and the
 * ratios change its size.
 */
package com.welvaren.lagucokelatbandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	// the launcher opens the playlist screen: title, the tracks, the stopped controls and the menu
	@Test
	public void startShowsPlaylistScreen() throws Exception {
		final Audio545289 activity = StartApp.launch(new Host()).get();

		final Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Playlist", toolbar.getTitle().toString());
		assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), StartApp.listed(activity));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// When stopped, play shows and pause is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		for (final int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// With nothing playing, both times read 0:00, the title reads No track and the seekbar is
		// disabled.
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

		final Menu menu = toolbar.getMenu();
		for (final int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop}) {
			// The entry name is the failure message, so a missing item is reported by name.
			assertNotNull(activity.getResources().getResourceEntryName(id), menu.findItem(id));
		}
		// The shuffle submenu holds two items and the repeat submenu holds three, among them
		// shuffle_mode_on and repeat_mode_all.
		assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
		assertNotNull(menu.findItem(R.id.shuffle_mode_on));
		assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
		assertNotNull(menu.findItem(R.id.repeat_mode_all));
	}

	// the view fits a 100x50 drawable into its space, and into half the width of the ancestor parentId names
	@Test
	public void aspectRatioImageViewFollowsItsAttributes() {
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		// Both dimensions may use up to 300 pixels.
		final int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

		final AspectRatioImageView free = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").build(), drawable);
		// The 2:1 drawable fills the 300 width and takes half of it, 150, as height.
		free.measure(spec, spec);
		assertEquals(300, free.getMeasuredWidth());
		assertEquals(150, free.getMeasuredHeight());

		final AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@id/toolbar")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "1").build(), drawable);
		// An ancestor with the toolbar id offers 400 pixels of width. widthRatio 0.5 caps the view
		// at 200, and the 2:1 shape gives a height of 100.
		final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.toolbar);
		// The ancestor is never measured or laid out, so this 400 by 400 is the size it offers.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(capped);
		capped.measure(spec, spec);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		// an id that no ancestor has, in a window, leaves the space as it is
		final AspectRatioImageView unmatched = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build(), drawable);
		// setContentView gives the view a parent chain up to the window, which is searched without
		// finding the recycler id.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
		unmatched.measure(spec, spec);
		// The width stays at the spec's full 300.
		assertEquals(300, unmatched.getMeasuredWidth());
	}

	private static AspectRatioImageView view(final AttributeSet attrs, final ShapeDrawable drawable) {
		// The drawable's intrinsic 100 by 50 size sets the ratio the view keeps.
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(drawable);
		return view;
	}
}
