package com.belsavo.tangingood;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset
 * under the playlist's audio folder, or a remote file) into the shared storage folder of that
 * kind of sound, registers the copy with the media store as that kind of sound and makes it the
 * default. Sends RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.belsavo.tangingood.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.belsavo.tangingood.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.belsavo.tangingood.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.belsavo.tangingood.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.belsavo.tangingood.SetRingtoneService.ERROR";

	private static final int TIMEOUT_MILLIS = 10000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ACTION_ERROR;
		try
		{
			String path = AudioItem.getBaseUrl(item.url);
			String name = path.substring(path.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Shared storage is written through the media store, into the folder of that type.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("The media store did not take " + name);
				try
				{
					copy(item, folder, getContentResolver().openOutputStream(uri));
				}
				catch (IOException e)
				{
					getContentResolver().delete(uri, null, null);
					throw e;
				}
			}
			else
			{
				File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
				if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
				File file = new File(directory, name);
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("The media store did not register " + file);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = ACTION_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * The shared storage folder of a ringtone, notification sound or alarm sound.
	 */
	private static String getDirectoryType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies the track (an asset under the folder, or a remote file) into the stream, and closes
	 * it.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException
	{
		HttpURLConnection http = null;
		InputStream in = null;
		try
		{
			if (item.isAsset())
			{
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
			}
			else
			{
				http = (HttpURLConnection)new URL(item.url).openConnection();
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + http.getResponseCode() + " for " + item.url);
				}
				in = http.getInputStream();
			}
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
			if (in != null) in.close();
			if (http != null) http.disconnect();
		}
	}
}
