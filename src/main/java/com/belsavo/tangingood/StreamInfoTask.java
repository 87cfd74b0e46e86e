package com.belsavo.tangingood;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's SHOUTcast server, 7.html on the stream's host and
 * port, and reports it once. A page that can't be had or read gives StreamInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
	private static final int TIMEOUT_MILLIS = 10000;

	private final StreamInfoListener listener;

	StreamInfoTask(StreamInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		HttpURLConnection http = null;
		try
		{
			URL streamUrl = new URL(urls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			http = (HttpURLConnection)statusUrl.openConnection();
			http.setConnectTimeout(TIMEOUT_MILLIS);
			http.setReadTimeout(TIMEOUT_MILLIS);
			// The server sends the stream itself, not the page, to a client that is not a browser.
			http.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamInfo.empty();

			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				page.append(line);
			}
			return parse(page.toString());
		}
		catch (IOException | RuntimeException e)
		{
			return StreamInfo.empty();
		}
		finally
		{
			if (http != null) http.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		listener.onStreamInfoResult(info, true);
	}

	/**
	 * The page's body holds current listeners, stream status, peak listeners, max listeners,
	 * unique listeners, bitrate and song title, comma-separated; the title may hold commas too.
	 * A number that does not parse throws NumberFormatException.
	 */
	private static StreamInfo parse(String page)
	{
		String lowerCase = page.toLowerCase(Locale.US);
		int bodyTag = lowerCase.indexOf("<body");
		if (bodyTag < 0) return StreamInfo.empty();
		int bodyStart = lowerCase.indexOf('>', bodyTag) + 1;
		int bodyEnd = lowerCase.indexOf("</body>", bodyStart);
		if (bodyStart == 0 || bodyEnd < 0) return StreamInfo.empty();

		String[] fields = page.substring(bodyStart, bodyEnd).split(",", 7);
		if (fields.length < 7) return StreamInfo.empty();

		StreamInfo info = new StreamInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.title = fields[6].trim();
		return info;
	}
}
