package com.belsavo.tangingood;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's artist, album and year from its url, and reports them once.
 */
final class RemoteInfoTask extends TrackInfoTask<String, MetadataWrapper>
{
	private final MetadataListener listener;

	RemoteInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected MetadataWrapper doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The form with headers is the one that reads from a server.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return MetadataWrapper.read(retriever);
		}
		catch (RuntimeException e)
		{
			// A file that can't be had or read has no metadata to show.
			return new MetadataWrapper(null, null, null);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(MetadataWrapper metadata)
	{
		listener.onMetadataResult(metadata, true);
	}
}
