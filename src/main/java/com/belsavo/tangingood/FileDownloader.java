package com.belsavo.tangingood;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP and tells the cache service DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. A response of
 * a type in UNACCEPTABLE_MIME_TYPES is refused. A download that is cancelled or fails leaves no
 * file.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.belsavo.tangingood.extra.";
	private static final String BROADCAST = "com.belsavo.tangingood.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.belsavo.tangingood.FileDownloader.action.CANCEL";
	private static final int TIMEOUT_MILLIS = 15000;
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * When each url was last cancelled. A download of the url asked for (its TIMESTAMP) at or
	 * before that time stops, whichever instance runs it.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/** The connections of the downloads under way, by url, so a cancel can break off a read. */
	private static final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, on the main thread, so it reaches the download that the worker
	 * thread is running; queued downloads of the url see it when their turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null)
			{
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
				HttpURLConnection connection = connections.get(fromUri);
				if (connection != null) connection.disconnect();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String fromUri, long requestedAt)
	{
		Long cancelledAt = cancelTimes.get(fromUri);
		return cancelledAt != null && cancelledAt >= requestedAt;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		long requestedAt = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(fromUri, requestedAt))
		{
			send(intent, "CANCELLED");
			return;
		}
		send(intent, "DOWNLOADING");

		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection http = null;
		String errorMessage = null;
		try
		{
			http = (HttpURLConnection)new URL(fromUri).openConnection();
			connections.put(fromUri, http);
			http.setConnectTimeout(TIMEOUT_MILLIS);
			http.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) http.setRequestProperty("Accept", accept);
			// A cancel closes the connection at once rather than reading the rest of the body to
			// keep it alive.
			http.setRequestProperty("Connection", "close");
			if (!isCancelled(fromUri, requestedAt))
			{
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + http.getResponseCode());
				}
				List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				String type = http.getContentType();
				if (type != null && unacceptable != null &&
						unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				{
					throw new IOException("Refused " + type);
				}
				copy(intent, http, file, fromUri, requestedAt);
			}
		}
		catch (IOException e)
		{
			if (!isCancelled(fromUri, requestedAt))
			{
				errorMessage = getString(R.string.error_downloading_file, fromUri) + ": " + e.getMessage();
			}
		}
		finally
		{
			connections.remove(fromUri);
			if (http != null) http.disconnect();
		}

		if (errorMessage == null && !isCancelled(fromUri, requestedAt))
		{
			send(intent, "DOWNLOADED");
			return;
		}
		file.delete();
		if (errorMessage == null)
		{
			send(intent, "CANCELLED");
		}
		else
		{
			Intent error = new Intent(BROADCAST + "ERROR").putExtras(intent);
			error.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
			broadcast(error);
		}
	}

	/**
	 * Writes the body to the file, telling PROGRESS at most every half second, until it ends or
	 * the download is cancelled.
	 */
	private void copy(Intent intent, HttpURLConnection http, File file, String fromUri,
			long requestedAt) throws IOException
	{
		long totalBytes = Math.max(http.getContentLength(), 0);
		long progressBytes = 0;
		long progressSentAt = 0;
		InputStream in = http.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			for (int read = in.read(buffer); read >= 0 && !isCancelled(fromUri, requestedAt);
					read = in.read(buffer))
			{
				out.write(buffer, 0, read);
				progressBytes += read;
				long now = System.currentTimeMillis();
				if (now - progressSentAt >= PROGRESS_INTERVAL_MILLIS)
				{
					progressSentAt = now;
					Intent progress = new Intent(BROADCAST + "PROGRESS").putExtras(intent);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
					broadcast(progress);
				}
			}
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	private void send(Intent request, String event)
	{
		broadcast(new Intent(BROADCAST + event).putExtras(request));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
