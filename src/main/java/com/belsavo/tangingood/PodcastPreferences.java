package com.belsavo.tangingood;

import android.content.Context;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The app offers one player type, so there is nothing to read.
	 */
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
