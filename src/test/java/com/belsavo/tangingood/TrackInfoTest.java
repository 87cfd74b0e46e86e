/*
 * Tests the Track info dialog for a bundled asset, a remote file and a live stream. The first two
 * get their metadata from Robolectric's retriever shadow, and the stream uses a local HTTP server.
 * Each test picks the menu item, waits for activity.trackInfoTask and idles the main looper before
 * reading the latest dialog. The server counts its hits and can hold replies on a latch, which
 * stopServer releases.
 */
package com.belsavo.tangingood;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Counts requests, so a test can prove a failed stream is fetched only once.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Held handlers block on this until a test or stopServer counts it down.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	private HttpServer server;
	private Audio546069 activity;

	@After
	public void stopServer()
	{
		// Frees any waiting handler thread so it ends rather than staying blocked after the test.
		answer.countDown();
		if (server != null) server.stop(0);
	}

	/** A SHOUTcast server answering 7.html with the page, or 404 without one; the stream's url. */
	private String serve(String page, boolean waits) throws Exception
	{
		// Port 0 lets the system pick a free port, which getAddress reports for the returned url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			hits.incrementAndGet();
			if (waits) try { answer.await(); } catch (InterruptedException e) { }
			byte[] body = page == null ? new byte[0] : page.getBytes(UTF_8);
			// Only /7.html with a non-null page gets 200; any other path, or a null page, gets 404
			// with an empty body.
			exchange.sendResponseHeaders(page != null && exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Picks Track info on the row, waits for its fetch and gives the dialog that follows. */
	private Dialog trackInfo(int row) throws Exception
	{
		Screen.choose(activity, row, R.string.audio_context_menu_track_info);
		// With no task the dialog is read at once; otherwise get waits out the background work and
		// idle runs the queued main-thread results.
		AsyncTask task = activity.trackInfoTask;
		if (task != null) task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// Hidden views read as null, so assertInfo passes null for every field the dialog must not
		// show.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertInfo(Dialog dialog, String title, String artist, String album, String year,
			String status, String description)
	{
		assertTrue(dialog.isShowing());
		assertEquals(title, shown(dialog, R.id.title_text));
		assertEquals(artist, shown(dialog, R.id.artist_text));
		assertEquals(album, shown(dialog, R.id.album_text));
		assertEquals(year, shown(dialog, R.id.year_text));
		assertEquals(status, shown(dialog, R.id.shoutcast_text));
		assertEquals(description, shown(dialog, R.id.description_text));
	}

	@Test
	public void assetTrackShowsItsFileMetadata() throws Exception
	{
		activity = Screen.launch(new Host());
		AssetFileDescriptor fd = activity.getAssets().openFd("audio/tone_middle.wav");
		fd.close();
		// The retriever keys descriptors as "asset at <offset>", so metadata registered under the
		// asset's start offset reaches row 1.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
		ShadowMediaMetadataRetriever.addMetadata("asset at " + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
		ShadowMediaMetadataRetriever.addMetadata("asset at " + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata("asset at " + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		assertInfo(trackInfo(1), "Middle Tone", "Tuner", "Tones", "2024", null, "A short sine tone at 440 Hz.");
	}

	@Test
	public void remoteFileShowsItsFileMetadata() throws Exception
	{
		String url = "http://127.0.0.1:9/song.mp3";
		// Metadata is keyed by the exact url string before launch; no album is registered, so that
		// field stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		activity = Screen.launch(new Host(), url, "Song", "A song.", "remote");

		assertInfo(trackInfo(0), "Song", "Band", null, "1999", null, "A song.");
	}

	@Test
	public void liveStreamShowsItsServerStatus() throws Exception
	{
		// The expected status below reads 3 listeners, 2 unique, peak 9, max 100 and 128 kbps from
		// this body, and the song title keeps its comma.
		String url = serve("<html><head></head><body>3,1,9,100,2,128,Band - Song, Live</body></html>", false);
		activity = Screen.launch(new Host(), url, "Radio", "A radio.", "stream");

		String newLine = System.lineSeparator();
		assertInfo(trackInfo(0), "Radio" + newLine + newLine + "Band - Song, Live", null, null, null,
				String.join(newLine, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 9",
						"Max listeners: 100", "Bitrate: 128 kbps"), "A radio.");
	}

	@Test
	public void failedStreamIsNotAskedAgain() throws Exception
	{
		// A null page makes every request a 404, so the fetch fails.
		activity = Screen.launch(new Host(), serve(null, false), "Radio", "A radio.", "stream");

		Dialog failed = trackInfo(0);
		assertInfo(failed, "Radio", null, null, null, null, "A radio.");
		failed.cancel();
		// The repeat pick must reuse the failed result: hits stays at 1.
		assertInfo(trackInfo(0), "Radio", null, null, null, null, "A radio.");
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
	{
		// waits is true so the reply is held and the progress dialog is still up when cancelled.
		activity = Screen.launch(new Host(), serve("<body>3,1,9,100,2,128,Song</body>", true), "Radio", "", "stream");
		Screen.choose(activity, 0, R.string.audio_context_menu_track_info);
		AsyncTask task = activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();

		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());

		// Once the server answers, the cancelled fetch reports nothing.
		answer.countDown();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so this countDown waits for earlier
		// queued work; the wait is capped at 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog appeared and no title was stored.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(activity.trackInfoTitle);
	}
}
