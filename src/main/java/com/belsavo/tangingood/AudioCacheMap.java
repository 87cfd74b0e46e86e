package com.belsavo.tangingood;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: the entries by url, with their status, file path, value and ready state. Past
 * its capacity the oldest entry is dropped and its file deleted.
 */
public class AudioCacheMap
{
	interface EvictionListener
	{
		void onEvict(String fromUri, String toPath, boolean deleted);
	}

	/** A map that holds nothing; the service never works on it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	final int capacity;
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	volatile StatusListener statusListener;
	volatile EvictionListener evictionListener;

	AudioCacheMap(int capacity, EvictionListener evictionListener)
	{
		this.capacity = capacity;
		this.evictionListener = evictionListener;
	}

	/**
	 * Where the downloaded files go: the app's folder on external storage.
	 */
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.belsavo.tangingood/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the directory that no earlier download of the url used: the url's file name
	 * behind the time.
	 */
	String newItemPath(String fromUri)
	{
		String name = AudioItem.getBaseUrl(fromUri);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) name = "track";
		return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getAbsolutePath();
	}

	synchronized boolean contains(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	/**
	 * Cached: the entry's file is ready to play.
	 */
	synchronized boolean isCached(String fromUri)
	{
		return getItem(fromUri).pinned;
	}

	synchronized String getItemPath(String fromUri)
	{
		return getItem(fromUri).filename;
	}

	synchronized String getItemName(String fromUri)
	{
		String path = getItemPath(fromUri);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	synchronized void setItemPath(String fromUri, String toPath)
	{
		itemFor(fromUri).filename = toPath != null ? toPath : "";
	}

	synchronized void setItemStateReady(String fromUri, boolean ready)
	{
		itemFor(fromUri).pinned = ready;
	}

	void setItemValue(String fromUri, int value)
	{
		synchronized (this)
		{
			itemFor(fromUri).value = value;
		}
	}

	void setItemValue(String fromUri, int value, CacheItem.CacheStatus status)
	{
		setItemValue(fromUri, value);
		setItemStatus(fromUri, status);
	}

	/**
	 * Sets the status and tells the status listener.
	 */
	void setItemStatus(String fromUri, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			itemFor(fromUri).status = status;
		}
		StatusListener listener = statusListener;
		if (listener != null) listener.onChange(fromUri, status);
	}

	/**
	 * Takes the entries of the other map that this one lacks.
	 */
	void addMissingMapFile(AudioCacheMap other)
	{
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				synchronized (this)
				{
					if (!items.containsKey(entry.getKey())) put(entry.getValue());
				}
			}
		}
	}

	/**
	 * Adds the entry; past the capacity the oldest entry is dropped and its file deleted.
	 */
	synchronized void put(CacheItem item)
	{
		items.put(item.url, item);
		Iterator<CacheItem> oldest = items.values().iterator();
		while (items.size() > capacity && oldest.hasNext())
		{
			CacheItem evicted = oldest.next();
			oldest.remove();
			boolean deleted = evicted.filename.length() == 0 || !new File(evicted.filename).exists() ||
					new File(evicted.filename).delete();
			EvictionListener listener = evictionListener;
			if (listener != null) listener.onEvict(evicted.url, evicted.filename, deleted);
		}
	}

	/**
	 * Writes the entries, oldest first: for each its url, status, path, value and ready state.
	 */
	synchronized void writeTo(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			data.writeUTF(item.url);
			data.writeUTF(item.status.name());
			data.writeUTF(item.filename);
			data.writeInt(item.value);
			data.writeBoolean(item.pinned);
		}
		data.flush();
	}

	/**
	 * The map that writeTo wrote, without listeners.
	 *
	 * @throws IOException when the data is cut short or holds an unknown status
	 */
	static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		for (int count = data.readInt(); count > 0; count--)
		{
			CacheItem item = new CacheItem(data.readUTF());
			try
			{
				item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Not an audio cache map", e);
			}
			item.filename = data.readUTF();
			item.value = data.readInt();
			item.pinned = data.readBoolean();
			map.put(item);
		}
		return map;
	}

	private CacheItem itemFor(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem(fromUri);
			put(item);
		}
		return item;
	}
}
