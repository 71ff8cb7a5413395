// Stand-in for the ad service: it shows no ads.
package com.welvaren.lagucokelatbandoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/**
	 * Shows no ad: the layout meant for it is hidden.
	 */
	public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
		adLayout.setVisibility(View.GONE);
	}

	/**
	 * There is no ad to reload.
	 */
	public static void onRestart() {
	}
}
