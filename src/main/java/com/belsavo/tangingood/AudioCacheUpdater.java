package com.belsavo.tangingood;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the cache service's current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one registered, else the
 * one saved in the file) and saves it. The result, SAVED or ERROR, carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.belsavo.tangingood.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

		String filename = intent.getStringExtra("com.belsavo.tangingood.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.belsavo.tangingood.extra.KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemPath(key, intent.getStringExtra("com.belsavo.tangingood.extra.PATH"));
			map.setItemStateReady(key, true);
			map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.belsavo.tangingood.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
