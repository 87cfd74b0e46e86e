package com.belsavo.tangingood;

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
		return null;
	}
}
