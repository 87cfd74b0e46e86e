package com.belsavo.tangingood;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether all of them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			if (file.exists() && !file.delete()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) callback.onComplete(deleted);
	}
}
