/*
 * Stand-in for the ad network (not part of this build): it shows no ad, and hides the banner area.
 */
package com.belsavo.tangingood;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager
{
	private AdManager()
	{
	}

	static void showBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null) adLayout.setVisibility(View.GONE);
	}

	static void reset()
	{
	}
}
