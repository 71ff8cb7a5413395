package com.welvaren.lagucokelatbandoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id the theme gives attr, or 0 when the theme does not set it.
	 */
	public static int getAttributeResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(final Context context, final int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getPrimaryTextColor(final Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text color, or primaryColor when the theme has none.
	 */
	public static int getSecondaryColor(final Context context, final int primaryColor) {
		return getColor(context, android.R.attr.textColorSecondary, primaryColor);
	}

	/**
	 * The color the theme gives attr (the default color of a color state list), or 0.
	 */
	public static int getAttributeColor(final Context context, final int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(final Context context, final int attr, final int fallback) {
		final TypedArray arr = context.obtainStyledAttributes(new int[] { attr });
		final int color = arr.getColor(0, fallback);
		arr.recycle();
		return color;
	}
}
