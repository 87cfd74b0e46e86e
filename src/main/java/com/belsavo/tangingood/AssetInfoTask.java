package com.belsavo.tangingood;

import android.content.res.AssetFileDescriptor;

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
		return null;
	}
}
