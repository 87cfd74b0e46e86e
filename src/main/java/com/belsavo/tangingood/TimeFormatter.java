package com.belsavo.tangingood;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as m:ss, for example 83500 gives "1:23". A negative time reads 0:00.
	 */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
