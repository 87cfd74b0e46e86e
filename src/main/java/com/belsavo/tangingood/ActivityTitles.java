package com.belsavo.tangingood;

import android.content.Context;

final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * The title of the activity at this index of activity_000_classes, read from its
	 * "<class name>_activity_title" string. An unknown index gives the app's name.
	 */
	static String getTitle(Context context, int activityIndex)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classNames.length)
		{
			int titleId = context.getResources().getIdentifier(
					classNames[activityIndex] + "_activity_title", "string", context.getPackageName());
			if (titleId != 0) return context.getString(titleId);
		}
		return context.getString(R.string.app_name);
	}
}
