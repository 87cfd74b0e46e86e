package com.belsavo.tangingood;

import android.media.MediaMetadataRetriever;

/**
 * What a track file's metadata tells of it.
 */
final class MetadataWrapper
{
	private final String artist;
	private final String album;
	private final String year;

	MetadataWrapper(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * The artist, album and year that the retriever reads from its data source.
	 */
	static MetadataWrapper read(MediaMetadataRetriever retriever)
	{
		return new MetadataWrapper(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	String getArtist() { return artist; }

	String getAlbum() { return album; }

	String getYear() { return year; }
}
