package com.belsavo.tangingood;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * tells the cache service SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.belsavo.tangingood.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground itself (API 26+).
	 * The notification sits on the cache service's channel.
	 */
	static void enterForeground(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			service.startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(service, "audio_cache")
							.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
							.setSmallIcon(android.R.drawable.stat_sys_download_done)
							.build());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		enterForeground(this);
	}

	/**
	 * Writes the map to the app's private file of that name.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			map.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.belsavo.tangingood.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
