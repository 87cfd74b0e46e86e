package com.belsavo.tangingood;

import android.os.Environment;

final class StorageState
{
	private StorageState()
	{
	}

	/**
	 * True when external storage, where the audio cache lives, is mounted for writing.
	 */
	static boolean isReady()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
