package com.belsavo.tangingood;

final class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
	private final StreamInfoListener listener;

	StreamInfoTask(StreamInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		return StreamInfo.empty();
	}
}
