package com.belsavo.tangingood;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file FILENAME, registers it under that name, and
 * tells the cache service LOADED, FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.belsavo.tangingood.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.belsavo.tangingood.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * The map saved in the app's private file of that name.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		InputStream in = context.openFileInput(filename);
		try
		{
			return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.belsavo.tangingood.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
