package com.belsavo.tangingood;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name under the playlist's audio folder, or a
 * url), what kind of track it is, and what is known of it.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track, by the names that the track_types arrays use.
	 */
	enum Type
	{
		ASSET("asset"),
		REMOTE("remote"),
		STREAM("stream"),
		M3U("m3u"),
		PLS("pls");

		final String typeName;

		Type(String typeName)
		{
			this.typeName = typeName;
		}

		boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * A remote playlist file, expanded into the tracks it lists.
		 */
		boolean isPlaylistFile()
		{
			return this == M3U || this == PLS;
		}

		/**
		 * An unknown or missing name is an asset.
		 */
		static Type fromName(String name)
		{
			for (Type type : values())
			{
				if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) return type;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	String url;
	String title;
	String description;
	String album;
	String artist;
	String year;
	Type type;

	AudioItem(String url, String title, String description, Type type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * A url can be shared when it is on the web, not an asset inside the app.
	 */
	boolean isUrlShareable()
	{
		return type != Type.ASSET && url != null && url.length() > 0;
	}

	/**
	 * Only a file on a server can be downloaded into the cache.
	 */
	boolean isDownloadable()
	{
		return type == Type.REMOTE;
	}

	boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * The url without its query and fragment.
	 */
	static String getBaseUrl(String url)
	{
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) end = query;
		int fragment = url.indexOf('#');
		if (fragment >= 0 && fragment < end) end = fragment;
		return url.substring(0, end);
	}

	static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a != null && a.equals(b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		return ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(title, other.title) &&
				ObjectUtils.areEqual(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
