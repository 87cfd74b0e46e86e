package com.belsavo.tangingood;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year, and reports them once.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MetadataWrapper>
{
	private final MetadataListener listener;

	AssetInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected MetadataWrapper doInBackground(AssetFileDescriptor... fds)
	{
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return MetadataWrapper.read(retriever);
		}
		catch (RuntimeException e)
		{
			// A file that the retriever can't read has no metadata to show.
			return new MetadataWrapper(null, null, null);
		}
		finally
		{
			try
			{
				retriever.release();
				fd.close();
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
