package com.belsavo.tangingood;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
final class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String title = "";

	static StreamInfo empty()
	{
		return EMPTY;
	}

	String getTitle()
	{
		return title;
	}
}
