package com.belsavo.tangingood;

/**
 * Told of each status change of an audio cache map entry.
 */
interface StatusListener
{
	void onChange(String fromUri, CacheItem.CacheStatus status);
}
