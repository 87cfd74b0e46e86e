/*
 * Checks the expandable playlist. The track arrays come from a Resources shadow, and their middle
 * entry is the URL of an M3U served by a JDK HttpServer on a free local port. The handler records,
 * at each request, whether the toolbar's refresh item was showing its action view. Tests start and
 * tear down the screen, then check the rows it shows, the saved JSON file, its reuse or refetch by
 * age, the error status after a failed refresh, and a play request waiting for expansion.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.belsavo.tangingood.AudioService.PlaybackState;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The expandable playlist: resource arrays holding an M3U on a local server between two tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.PlaylistArrays.class)
public class PlaylistTest
{
	/** Answers the four track arrays with the test's playlist. */
	@Implements(Resources.class)
	public static class PlaylistArrays extends ShadowResources
	{
		/**
		 * Static because Robolectric creates the shadow itself. Set in serve, in the order files,
		 * titles, descriptions, types.
		 */
		static String[][] arrays;
		@RealObject Resources real;

		@Implementation
		protected String[] getStringArray(int id)
		{
			// indexOf gives the id's position in that same order, or -1 for any other array.
			int i = Arrays.asList(R.array.Audio546069_track_files, R.array.Audio546069_track_titles,
					R.array.Audio546069_track_descriptions, R.array.Audio546069_track_types).indexOf(id);
			// Other ids go to the real Resources method through @Direct, bypassing this shadow so
			// the call does not recurse.
			return i >= 0 ? arrays[i] : reflector(Real.class, real).getStringArray(id);
		}

		@ForType(Resources.class)
		interface Real
		{
			@Direct String[] getStringArray(int id);
		}
	}

	/**
	 * One track named One at first. Tests append a second to show whether a new fetch took place.
	 */
	private final List<String> m3u = new ArrayList<>(Arrays.asList("#EXTM3U", "#EXTINF:60,One", "one.mp3"));
	/** Whether the spinner turned at each request of the M3U. */
	private final List<Boolean> requests = new ArrayList<>();
	private HttpServer server;
	private Host host;
	private ActivityController<Audio546069> controller;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port. It is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Records whether the refresh item's action view was expanded while this request was
			// being served.
			requests.add(refresh().isActionViewExpanded());
			byte[] body = String.join("\n", m3u).getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent, so the response is not chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
		// Row 0 and row 2 are assets, and row 1 is the M3U to be expanded in its place.
		PlaylistArrays.arrays = new String[][] { { "tone_low.wav", url, "tone_high.wav" },
				{ "Low Tone", "List", "High Tone" }, { "low", "list", "high" }, { "asset", "m3u", "asset" } };
		// Set to null so no playlist from an earlier test is current.
		Audio546069_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/** A new start of the screen, after the last one (if any) has closed. */
	private void start()
	{
		// Closing the previous screen first means each start is a fresh launch.
		if (controller != null)
		{
			controller.pause().stop().destroy();
			host.settle();
		}
		controller = Robolectric.buildActivity(Audio546069.class).setup();
		host.settle();
	}

	private MenuItem refresh()
	{
		return ((Toolbar)controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private List<String> rows()
	{
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	private File saved()
	{
		return controller.get().getFileStreamPath("Audio546069_playlist.json");
	}

	@Test
	public void firstStartExpandsTheM3uInItsPlaceAndSavesItAndRefreshExpandsAgain()
	{
		start();
		// One request was made, with the spinner showing, and it has stopped once expansion ended.
		assertEquals(Arrays.asList(true), requests);
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Arrays.asList("Low Tone", "One", "High Tone"), rows());
		assertTrue(saved().exists());

		m3u.addAll(Arrays.asList("#EXTINF:60,Two", "two.mp3"));
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		host.settle();
		// Refresh fetched again and the new Two entry took its place between the tones.
		assertEquals(Arrays.asList(true, true), requests);
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Arrays.asList("Low Tone", "One", "Two", "High Tone"), rows());
	}

	@Test
	public void aSavedPlaylistIsLoadedUnderADayOldAndExpandedAgainPastIt() throws Exception
	{
		start();
		m3u.addAll(Arrays.asList("#EXTINF:60,Two", "two.mp3"));
		// This second start, within a day of the first, loads the saved file. The request count
		// stays at one and Two does not appear.
		start();
		assertEquals(1, requests.size());
		assertEquals(Arrays.asList("Low Tone", "One", "High Tone"), rows());

		controller.pause().stop().destroy();
		host.settle();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
		// Backdates savedAt by 86400000 ms, one day, plus 60000 ms, one minute, so the next start
		// finds it past a day old.
		json.put("savedAt", json.getLong("savedAt") - 86400000L - 60000L);
		Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// Already destroyed above, so start must not tear it down again.
		controller = null;
		start();
		assertEquals(2, requests.size());
		assertEquals(Arrays.asList("Low Tone", "One", "Two", "High Tone"), rows());
	}

	@Test
	public void refreshWithTheServerStoppedStopsTheSpinnerAndKeepsTheRows()
	{
		start();
		server.stop(0);
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		host.settle();
		// With no server, the refresh fails. The status reads ERROR_EXPANDING while the rows stay
		// as they were.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio546069_PlaylistManager.readStatus(controller.get()));
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Arrays.asList("Low Tone", "One", "High Tone"), rows());
	}

	@Test
	public void aPlayRequestWaitingForThePlaylistPlaysItsTrackWhenTheFirstStartHasExpandedIt()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = host.service(AudioService.class);
		// Sent before any screen has started, naming the screen's playlist and track 2.
		service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
				.putExtra("com.belsavo.tangingood.extra.PLAYLIST_ID", "Audio546069/playlist_0")
				.putExtra("com.belsavo.tangingood.extra.TRACK_INDEX", 2), 0, 1);
		start();
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// The expanded rows are Low Tone, One, High Tone, so track 2 is High Tone.
		assertEquals("High Tone", service.getPlaylist().getCurrentItem().title);
	}
}
