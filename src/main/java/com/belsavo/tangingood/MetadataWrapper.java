package com.belsavo.tangingood;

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

	String getArtist() { return artist; }

	String getAlbum() { return album; }

	String getYear() { return year; }
}
