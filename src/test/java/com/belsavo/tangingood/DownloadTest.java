/*
 * Drives downloads of a single remote track through the screen's context menu, picking each action
 * by group id, against an HttpServer on a free local port. The server answers any path with the
 * same 300000 patterned bytes in 3000-byte chunks. It types .html paths as HTML and everything
 * else as audio, and it pauses between chunks on /slow paths. A new Host stands for a new process.
 * Checks cover the copied file's place and bytes, the cache service's marks, the player's source
 * and the download notification.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Downloads: a remote track downloaded from its row's context menu, served by a server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Filled in setUp with (byte)i, which wraps every 256 bytes (i=300 gives 44), so a dropped or
	 * shifted chunk changes what assertArrayEquals compares.
	 */
	private final byte[] track = new byte[300000];
	/**
	 * Holds each data source the shadow player is asked about, in order, so the last one is the
	 * source set most recently.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on the calling thread, so their results are in place when settle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			played.add(source);
			// Every source reports a length of 60000 ms and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		for (int i = 0; i < track.length; i++) track[i] = (byte)i;
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared before any bytes are sent, so the client sees a fixed
			// content length.
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 300000 bytes go out as 100 chunks of 3000. A /slow path sleeps 50 ms after each
				// chunk, about 5 seconds in all, which leaves a test time to act mid-download.
				for (int at = 0; at < track.length; at += 3000)
				{
					out.write(track, at, 3000);
					out.flush();
					if (path.startsWith("/slow")) Thread.sleep(50);
				}
			}
			catch (Exception e)
			{
				// the client broke off
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** The screen, its playlist the one remote track at url. */
	private static ActivityController<Audio546069> launch(Host host, String url)
	{
		ActivityController<Audio546069> controller = Robolectric.buildActivity(Audio546069.class).create();
		// The playlist field is replaced after create but before start, so the screen runs with
		// this one remote entry.
		ReflectionHelpers.setField(controller.get(), "playlist",
				new Playlist.PlaylistExpander("Audio546069/playlist_0", null).setEntries(new String[] { url },
						new String[] { "Remote" }, new String[] { "" }, new String[] { "remote" }).build());
		controller.start().postCreate(null).resume().visible();
		host.settle();
		return controller;
	}

	/**
	 * Only the group id is set, so the screen's handler gets an item with id 0 and the given
	 * group.
	 */
	private static void select(ActivityController<Audio546069> screen, int group)
	{
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		screen.get().onContextItemSelected(item);
	}

	/**
	 * Polls every 10 ms and settles the host between checks so that posted work and started
	 * intents keep moving. It fails once 10 seconds pass without the condition holding.
	 */
	private static void await(Host host, BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			host.settle();
		}
	}

	@Test
	public void downloadAndPlayPlaysTheCopyThatARestartKeepsAndDeleteRemoves() throws Exception
	{
		String url = base + "/track.mp3";
		Host host = new Host();
		ActivityController<Audio546069> screen = launch(host, url);
		select(screen, 11);
		host.settle();

		// The copy is expected to sit directly in the cache directory, to hold the server's exact
		// bytes and to be the local file that the player plays, without streaming.
		AudioCacheService cache = host.service(AudioCacheService.class);
		File copy = new File(cache.getItemPath(url));
		assertEquals(new File(cache.getCacheDirectory()), copy.getParentFile());
		assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
		assertTrue(cache.isCached(url));
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(DataSource.toDataSource(copy.getPath()), played.get(played.size() - 1));

		// a new process: the maps in memory are gone, audio_cache.dat is loaded
		screen.pause().stop().destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		host = new Host();
		screen = launch(host, url);
		cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(url));

		// After the restart, group 19 is expected to delete the copy and unmark the url.
		select(screen, 19);
		host.settle();
		assertFalse(copy.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void cancelDuringASlowDownloadLeavesNoFile() throws Exception
	{
		String url = base + "/slow.mp3";
		Host host = new Host();
		// FileDownloader runs on its own worker thread here, so the test can watch progress and
		// cancel while bytes are still arriving.
		host.runOnWorkerThread(FileDownloader.class);
		ActivityController<Audio546069> screen = launch(host, url);
		select(screen, 12);
		NotificationManager notifications = screen.get().getSystemService(NotificationManager.class);
		// Waits until the download notification shows progress above zero, so the cancel comes
		// while the transfer is under way.
		await(host, () ->
		{
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});

		AudioCacheService cache = host.service(AudioCacheService.class);
		File copy = new File(cache.getItemPath(url));
		// The cancel is expected to end in CANCELLED, with the partial file removed.
		select(screen, 13);
		await(host, () -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(copy.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void aCopyRemovedBehindTheAppsBackIsUnmarkedOnTheNextStart()
	{
		String url = base + "/track.mp3";
		Host host = new Host();
		ActivityController<Audio546069> screen = launch(host, url);
		select(screen, 12);
		host.settle();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Removes the copy outside the app; delete returning true confirms that the file was
		// there.
		assertTrue(new File(cache.getItemPath(url)).delete());
		screen.pause().stop().destroy();

		// The same host is reused, so the cache service and its map in memory survive, and the new
		// start is expected to notice the missing file.
		screen = launch(host, url);
		assertFalse(cache.isCached(url));

		// again, then a new process: the sync waits for audio_cache.dat to load
		select(screen, 12);
		host.settle();
		assertTrue(new File(cache.getItemPath(url)).delete());
		screen.pause().stop().destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		host = new Host();
		launch(host, url);
		assertFalse(host.service(AudioCacheService.class).isCached(url));
	}

	@Test
	public void aRefusedContentTypeEndsInErrorWithNoFileAndUnreadyStorageInNoDownload()
	{
		// An .html path makes the server reply with text/html, which the download is expected to
		// refuse.
		String url = base + "/page.html";
		Host host = new Host();
		AudioCacheService cache = host.service(AudioCacheService.class);
		List<Intent> errors = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.belsavo.tangingood.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Collects every ERROR broadcast, so the test can read the failed url and the message from
		// the first one.
		LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent);
			}
		}, filter);
		cache.download(url);
		host.settle();
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
		assertFalse(new File(cache.getItemPath(url)).exists());
		assertEquals(url, errors.get(0).getStringExtra("com.belsavo.tangingood.extra.FILE"));
		assertTrue(errors.get(0).getStringExtra("com.belsavo.tangingood.extra.ERROR_MESSAGE").contains(url));
		// The service is expected to leave the foreground once the failed download ends.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With storage unmounted, download is expected to return false at once and the service
		// again ends out of the foreground.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(cache.download(base + "/track.mp3"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
