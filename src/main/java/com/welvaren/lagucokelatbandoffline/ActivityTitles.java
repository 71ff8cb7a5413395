package com.welvaren.lagucokelatbandoffline;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of the activity_000_classes array.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The title of activity number index, or the app's name for an index that names none (such as
	 * -1).
	 */
	public static String get(final Context context, final int index) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
	}
}
