package com.belsavo.tangingood;

import android.content.Context;

import com.belsavo.tangingood.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with its cursor, its repeat and shuffle modes, and where it came from.
 */
public class Playlist
{
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * AUTOMATIC: the playlist's remote playlist files are expanded without asking.
	 */
	enum ExpandMode { AUTOMATIC }

	/**
	 * Why the cursor moves: the user asked (MANUAL), or a track came to its end (COMPLETED).
	 */
	enum AdvanceReason { MANUAL, COMPLETED }

	private static Random random;

	String id;
	String sourceId;
	String sourcePath;
	String name;
	String type;
	String label;
	String ownerClassName;
	String audioFolder;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	long lastUpdated;
	List<AudioItem> items = new ArrayList<>();
	/** The play order in SHUFFLE mode: indices into items. */
	List<Integer> shuffledItems;
	PlaybackState playbackState = PlaybackState.Stopped;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * The playlist that the loader read from its file.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		Playlist loaded = loader.playlist;
		id = loaded.id;
		sourceId = loaded.sourceId;
		sourcePath = loaded.sourcePath;
		name = loaded.name;
		type = loaded.type;
		label = loaded.label;
		ownerClassName = loaded.ownerClassName;
		audioFolder = loaded.audioFolder;
		expandMode = loaded.expandMode;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		lastUpdated = loaded.lastUpdated;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		currentIndex = loaded.currentIndex;
	}

	static synchronized void ensureInitialized()
	{
		if (random == null) random = new Random();
	}

	/**
	 * True when the screen's resource playlist holds a remote playlist file to expand.
	 */
	static boolean isExpandable(Context context)
	{
		for (String typeName : context.getResources().getStringArray(R.array.Audio546069_track_types))
		{
			if (AudioItem.Type.fromName(typeName).isPlaylistFile()) return true;
		}
		return false;
	}

	int size()
	{
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index)
	{
		return index == currentIndex && isValidIndex(index);
	}

	boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * A new play order, with the current track first so that the rest follow it.
	 */
	void shuffle()
	{
		ensureInitialized();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) order.add(i);
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex))
		{
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffledItems = order;
	}

	/**
	 * The play order: the shuffled one in SHUFFLE mode, else the list's.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (shuffledItems == null || shuffledItems.size() != size()) shuffle();
			return shuffledItems;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) order.add(i);
		return order;
	}

	/**
	 * Moves the cursor to the next track in play order. A track that came to its end stays
	 * current with ONE_TRACK. Past the last track the cursor wraps to the first with ALL_TRACKS;
	 * else it stays and this returns false.
	 */
	boolean next(AdvanceReason reason)
	{
		if (size() == 0) return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
				isValidIndex(currentIndex))
		{
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size())
		{
			currentIndex = order.get(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor to the previous track in play order; before the first it wraps to the last
	 * with ALL_TRACKS, else it stays on the first.
	 */
	boolean previous()
	{
		if (size() == 0) return false;
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		if (position > 0)
		{
			currentIndex = order.get(position - 1);
		}
		else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order.get(order.size() - 1);
		}
		else
		{
			currentIndex = order.get(0);
		}
		return true;
	}

	/**
	 * Builds a playlist from the entries of the resource arrays: the screen builds it as it is
	 * (build), the playlist manager with its remote playlist files fetched and put in their place
	 * (expand).
	 */
	static class PlaylistExpander
	{
		enum ExpanderState { WAITING, FROM_RESOURCES, EXPANDING, EXPANDED, CANCELLED, ERROR }

		/** Where the playlist's asset tracks are, under the app's assets. */
		static final String AUDIO_FOLDER = "audio";
		private static final int TIMEOUT_MILLIS = 10000;

		volatile ExpanderState state = ExpanderState.WAITING;
		String id;
		String sourceId;
		String path;
		String name;
		String type;
		String label;
		String ownerClassName;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		private volatile HttpURLConnection connection;

		/**
		 * The screen's form: it names the playlist itself.
		 */
		PlaylistExpander(Context context)
		{
		}

		PlaylistExpander(String id, String sourceId)
		{
			this.id = id;
			this.sourceId = sourceId;
		}

		/**
		 * The entries, one a track, as the resource arrays give them. A missing title,
		 * description or type is empty.
		 */
		PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * The playlist of the entries as they are.
		 */
		Playlist build()
		{
			Playlist playlist = newPlaylist();
			for (int i = 0; i < files.length; i++)
			{
				playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.Type.fromName(entry(types, i))));
			}
			return playlist;
		}

		/**
		 * The playlist of the entries with each remote playlist file fetched and the tracks it
		 * lists put in its place, in order. Null when a fetch fails or the expansion is
		 * cancelled.
		 */
		Playlist expand()
		{
			if (state == ExpanderState.CANCELLED) return null;
			state = ExpanderState.EXPANDING;
			Playlist playlist = newPlaylist();
			try
			{
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.Type entryType = AudioItem.Type.fromName(entry(types, i));
					if (entryType.isPlaylistFile())
					{
						playlist.items.addAll(fetch(files[i], entryType, entry(descriptions, i)));
					}
					else
					{
						playlist.items.add(new AudioItem(files[i], entry(titles, i),
								entry(descriptions, i), entryType));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (!isCancelled()) state = ExpanderState.ERROR;
				return null;
			}
			if (isCancelled()) return null;
			state = ExpanderState.EXPANDED;
			return playlist;
		}

		void cancel()
		{
			state = ExpanderState.CANCELLED;
			HttpURLConnection current = connection;
			if (current != null) current.disconnect();
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		private Playlist newPlaylist()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.sourceId = sourceId;
			playlist.sourcePath = path;
			playlist.name = name;
			playlist.type = type;
			playlist.label = label;
			playlist.ownerClassName = ownerClassName;
			playlist.audioFolder = AUDIO_FOLDER;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.lastUpdated = System.currentTimeMillis();
			return playlist;
		}

		private static String entry(String[] array, int index)
		{
			return array != null && index < array.length ? array[index] : "";
		}

		/**
		 * The tracks that an M3U or PLS file lists, with the titles it gives them. A track whose
		 * length is given as -1 is a live stream; the others are remote files.
		 */
		private List<AudioItem> fetch(String url, AudioItem.Type fileType, String description)
				throws IOException
		{
			List<String> lines = new ArrayList<>();
			HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
			connection = http;
			try
			{
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(http.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					lines.add(line.trim());
				}
			}
			finally
			{
				http.disconnect();
				connection = null;
			}

			List<AudioItem> tracks = new ArrayList<>();
			if (fileType == AudioItem.Type.M3U)
			{
				String title = "";
				boolean live = false;
				for (String line : lines)
				{
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						String length = line.substring(8, comma >= 0 ? comma : line.length()).trim();
						live = length.startsWith("-");
						title = comma >= 0 ? line.substring(comma + 1).trim() : "";
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						tracks.add(new AudioItem(new URL(new URL(url), line).toString(), title,
								description, live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
						title = "";
						live = false;
					}
				}
			}
			else
			{
				List<String> files = new ArrayList<>();
				List<String> titles = new ArrayList<>();
				List<String> lengths = new ArrayList<>();
				for (String line : lines)
				{
					int equals = line.indexOf('=');
					if (equals < 0) continue;
					String key = line.substring(0, equals).trim().toLowerCase();
					String value = line.substring(equals + 1).trim();
					if (key.startsWith("file")) put(files, key.substring(4), value);
					else if (key.startsWith("title")) put(titles, key.substring(5), value);
					else if (key.startsWith("length")) put(lengths, key.substring(6), value);
				}
				for (int i = 0; i < files.size(); i++)
				{
					if (files.get(i) == null) continue;
					String length = i < lengths.size() && lengths.get(i) != null ? lengths.get(i) : "-1";
					tracks.add(new AudioItem(new URL(new URL(url), files.get(i)).toString(),
							i < titles.size() && titles.get(i) != null ? titles.get(i) : "",
							description, length.startsWith("-") ? AudioItem.Type.STREAM :
								AudioItem.Type.REMOTE));
				}
			}
			return tracks;
		}

		/**
		 * Puts a PLS value at its 1-based number; a key without a number is skipped.
		 */
		private static void put(List<String> list, String number, String value)
		{
			int index;
			try
			{
				index = Integer.parseInt(number) - 1;
			}
			catch (NumberFormatException e)
			{
				return;
			}
			if (index < 0) return;
			while (list.size() <= index) list.add(null);
			list.set(index, value);
		}
	}

	/**
	 * Saves a playlist to the app's private files as JSON, with the time of saving, and loads it
	 * back.
	 */
	static class PlaylistLoader
	{
		enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, SKIPPED, CANCELLED, ERROR }

		volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded playlist was saved. */
		long loadTimeMillis;
		private Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the playlist saved under fileName. A load cancelled before it starts is SKIPPED.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when the file can't be read or isn't a saved playlist
		 */
		void load(Context context, String fileName) throws IOException
		{
			if (isCancelled())
			{
				state = LoaderState.SKIPPED;
				return;
			}
			state = LoaderState.LOADING;
			InputStream in = context.openFileInput(fileName);
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder text = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					text.append(line).append('\n');
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.sourceId = json.optString("sourceId", null);
				loaded.sourcePath = json.optString("sourcePath", null);
				loaded.name = json.optString("name", null);
				loaded.type = json.optString("type", null);
				loaded.label = json.optString("label", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.audioFolder = json.optString("audioFolder", null);
				loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.lastUpdated = json.getLong("lastUpdated");
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					AudioItem audioItem = new AudioItem(item.optString("url", null),
							item.optString("title", null), item.optString("description", null),
							AudioItem.Type.valueOf(item.getString("type")));
					audioItem.album = item.optString("album", null);
					audioItem.artist = item.optString("artist", null);
					audioItem.year = item.optString("year", null);
					loaded.items.add(audioItem);
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null)
				{
					loaded.shuffledItems = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) loaded.shuffledItems.add(order.getInt(i));
				}
				if (isCancelled()) return;
				playlist = loaded;
				loadTimeMillis = json.getLong("savedAt");
				state = LoaderState.LOADED;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.ERROR;
				throw new IOException("Not a saved playlist: " + fileName, e);
			}
			finally
			{
				in.close();
			}
		}

		/**
		 * Writes the playlist under fileName, replacing what was there.
		 */
		void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.SAVING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("savedAt", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("sourceId", playlist.sourceId);
				json.put("sourcePath", playlist.sourcePath);
				json.put("name", playlist.name);
				json.put("type", playlist.type);
				json.put("label", playlist.label);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("audioFolder", playlist.audioFolder);
				json.put("expandMode", playlist.expandMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("lastUpdated", playlist.lastUpdated);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem audioItem : playlist.items)
				{
					JSONObject item = new JSONObject();
					item.put("url", audioItem.url);
					item.put("title", audioItem.title);
					item.put("description", audioItem.description);
					item.put("type", audioItem.type.name());
					item.put("album", audioItem.album);
					item.put("artist", audioItem.artist);
					item.put("year", audioItem.year);
					items.put(item);
				}
				json.put("items", items);
				if (playlist.shuffledItems != null)
				{
					json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
				}
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = LoaderState.SAVED;
			}
			catch (JSONException e)
			{
				state = LoaderState.ERROR;
				throw new IOException("Unable to save the playlist to " + fileName, e);
			}
		}
	}
}
