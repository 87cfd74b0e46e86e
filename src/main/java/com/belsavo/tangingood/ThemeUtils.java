package com.belsavo.tangingood;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that the theme gives the attribute, or 0 when it gives none.
	 */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
		return 0;
	}

	/**
	 * The color that the theme gives the attribute, or 0 when it gives none.
	 */
	static int resolveColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return array.getColor(0, 0);
		}
		finally
		{
			array.recycle();
		}
	}

	static Context createThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text color.
	 */
	static int getTextColor(Context context)
	{
		return resolveTextColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * The theme's secondary text color, or the primary color at half its alpha when the theme
	 * has none.
	 */
	static int getSecondaryColor(Context context, int primaryColor)
	{
		int halfAlpha = (primaryColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24);
		return resolveTextColor(context, android.R.attr.textColorSecondary, halfAlpha);
	}

	private static int resolveTextColor(Context context, int attr, int defaultColor)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			ColorStateList colors = array.getColorStateList(0);
			return colors != null ? colors.getDefaultColor() : defaultColor;
		}
		finally
		{
			array.recycle();
		}
	}
}
