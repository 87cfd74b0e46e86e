package com.belsavo.tangingood;

/**
 * One entry of the audio cache map: a track's url, its status, where its downloaded file is,
 * and whether that file is ready to play.
 */
public class CacheItem
{
	enum CacheStatus
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	final String url;
	CacheStatus status = CacheStatus.NONE;
	/** The path of the downloaded file, empty when there is none. */
	String filename = "";
	/** The playback position to go on from, in milliseconds. */
	int value;
	/** True while the downloaded file is there to play. */
	boolean pinned;

	CacheItem(String url)
	{
		this.url = url;
	}

	static CacheItem empty()
	{
		return EMPTY;
	}
}
