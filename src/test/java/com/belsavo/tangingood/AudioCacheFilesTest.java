/*
 * Round-trips cache maps through a file. save publishes a map in memory under a filename, starts
 * AudioCacheSaver with that filename in an extra, settles the Host so the saver runs, then clears
 * the map from memory. One test then starts AudioCacheLoader on the file and compares entries with
 * the original. The other passes the merge flag and checks that the cache service holds the
 * entries of both maps and that the file is gone.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache map's file: AudioCacheSaver writes it, AudioCacheLoader reads it back or
 * merges it into the cache service's map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	/**
	 * The extra that carries the filename to both AudioCacheSaver and AudioCacheLoader.
	 */
	private static final String FILENAME = "com.belsavo.tangingood.extra.FILENAME";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The static maps outlive a test, so both filenames used here are cleared for the next one.
	 */
	@After
	public void tearDown()
	{
		AudioCacheService.putCacheMap("saved.dat", null);
		AudioCacheService.putCacheMap("Audio546069_cache.dat", null);
	}

	private void save(Host host, String filename, AudioCacheMap map)
	{
		AudioCacheService.putCacheMap(filename, map);
		ContextCompat.startForegroundService(app,
				new Intent(app, AudioCacheSaver.class).putExtra(FILENAME, filename));
		host.settle();
		// With the map cleared, what getCacheMap later returns is what the loader put there.
		AudioCacheService.putCacheMap(filename, null);
	}

	/**
	 * Writes one line per entry (url, status, filename, value and pinned) in the map's iteration
	 * order, so two maps give equal strings only for the same entries in the same order.
	 */
	private static String entries(AudioCacheMap map)
	{
		StringBuilder text = new StringBuilder();
		for (CacheItem item : map.items.values())
		{
			text.append(item.url).append(' ').append(item.status).append(' ').append(item.filename)
					.append(' ').append(item.value).append(' ').append(item.pinned).append('\n');
		}
		return text.toString();
	}

	@Test
	public void aSavedMapLoadsBackTheSame()
	{
		Host host = new Host();
		// a.mp3 gets a path, a ready state and a value of 4200 as DOWNLOADED, while b.mp3 gets
		// only a QUEUED status, so the round trip covers both a full entry and a sparse one.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.setItemPath("http://h/a.mp3", "/cache/1_a.mp3");
		map.setItemStateReady("http://h/a.mp3", true);
		map.setItemValue("http://h/a.mp3", 4200, CacheItem.CacheStatus.DOWNLOADED);
		map.setItemStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
		save(host, "saved.dat", map);

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "saved.dat"));
		host.settle();
		assertEquals(entries(map), entries(AudioCacheService.getCacheMap("saved.dat")));
	}

	@Test
	public void aMergeKeepsTheEntriesOfBothMaps()
	{
		// AsyncTasks run on the calling thread, so any that the merge starts finish within settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host host = new Host();
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		other.setItemStatus("http://h/other.mp3", CacheItem.CacheStatus.DOWNLOADED);
		save(host, "Audio546069_cache.dat", other);
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.setItemStatus("http://h/current.mp3", CacheItem.CacheStatus.READY);

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "Audio546069_cache.dat")
				.putExtra("com.belsavo.tangingood.extra.MERGE_AND_DELETE", true));
		host.settle();
		assertTrue(cache.contains("http://h/current.mp3"));
		assertTrue(cache.contains("http://h/other.mp3"));
		assertFalse(app.getFileStreamPath("Audio546069_cache.dat").exists());
	}
}
