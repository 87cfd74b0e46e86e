/*
 * Exercises the Audio546069 screen and its AudioService under Robolectric, as a user would:
 * tapping rows, pressing the transport and indicator buttons, picking menu entries, dragging the
 * seek bar and long-pressing rows. Every media source reports a length of DURATION, so times and
 * completions can be predicted. Each helper that acts calls host.settle() before returning, so a
 * test can assert right after it. The service is taken from the host once, in launch, and the
 * screen rows run Low Tone, Middle Tone, High Tone.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belsavo.tangingood.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Track length in milliseconds: 83000 ms is 83 s, shown as "1:23".
	 */
	private static final int DURATION = 83000;

	private Host host;
	private ActivityController<Audio546069> controller;
	private Audio546069 activity;
	private AudioService service;

	@Before
	public void launch()
	{
		// Must be set before the screen starts, so the first prepared track already gets this
		// length.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		host = new Host();
		start(null);
		service = host.service(AudioService.class);
	}

	private void start(Intent intent)
	{
		controller = Robolectric.buildActivity(Audio546069.class, intent).setup();
		activity = controller.get();
		host.settle();
	}

	private void tapRow(int index)
	{
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
		host.settle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void playToTheEnd()
	{
		// Idles one second past DURATION, so the playing track has surely reached its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
		host.settle();
	}

	/** The row's context menu entry of that group, as a long press would open it. */
	private MenuItem contextEntry(int row, int group)
	{
		// A long press would fill such a menu. Building one directly lets the test search it by
		// group id.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		// Null when the row offers no entry of that group. The no-pause tests rely on this.
		return null;
	}

	private void select(int row, int group)
	{
		// Only pass groups the row offers, since a null entry would reach onContextItemSelected.
		activity.onContextItemSelected(contextEntry(row, group));
		host.settle();
	}

	@Test
	public void tappingARowPlaysItsTrack()
	{
		tapRow(1);

		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// 83000 ms gives 1:23.
		assertEquals("1:23", text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(DURATION, seekBar.getMax());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// The bar is held only to a lower bound after 5 s, while the label must already read 0:05.
		assertTrue(seekBar.getProgress() >= 4000);
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndTheMenuStops()
	{
		tapRow(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		click(R.id.pause);

		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// Half a second later while paused, the current time has flipped between shown and hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());

		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// Resuming keeps the position reached in the 3 s of play before the pause.
		assertTrue(service.getCurrentPosition() >= 3000);

		menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void previousAndNextMoveTheServiceAndATrackEndGoesByTheRepeatMode()
	{
		tapRow(1);
		click(R.id.next);
		assertEquals("High Tone", service.getNowPlayingText());
		click(R.id.prev);
		assertEquals("Middle Tone", service.getNowPlayingText());

		menu(R.id.repeat_mode_all);
		// Row 2 is the last track, High Tone. Its end wraps to the first track because repeat-all
		// is on.
		tapRow(2);
		playToTheEnd();
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Low Tone", text(R.id.track_title));

		menu(R.id.repeat_mode_single);
		// With single repeat, the end of Low Tone starts Low Tone again rather than moving on.
		playToTheEnd();
		assertEquals("Low Tone", service.getNowPlayingText());

		menu(R.id.repeat_mode_off);
		tapRow(2);
		// With repeat off, the end of the last track stops playback instead of wrapping.
		playToTheEnd();
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void shuffleButtonTogglesAndTheMenuSetsIt()
	{
		// The prefs file name and keys must match what the screen writes, or these reads return
		// null.
		SharedPreferences prefs = activity.getSharedPreferences("com.belsavo.tangingood.AudioActivity",
				Context.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Turning shuffle on builds an order covering all three tracks.
		assertEquals(3, service.getPlaylist().shuffledItems.size());

		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void repeatButtonCyclesAndTheMenuSetsIt()
	{
		SharedPreferences prefs = activity.getSharedPreferences("com.belsavo.tangingood.AudioActivity",
				Context.MODE_PRIVATE);
		// Starting from the default, three clicks step through ONE_TRACK, ALL_TRACKS and back to
		// OFF. Each step has its toast and stored name.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}

		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		tapRow(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Passes fromUser as true, as a drag does. The screen then seeks the service to 30000 ms,
		// shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();

		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void contextMenuPlaysPausesAndStopsItsTrack()
	{
		// Before anything plays, row 1 has no group-16 entry. Selecting group 14 then starts its
		// track.
		assertNull(contextEntry(1, 16));
		select(1, 14);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Middle Tone", service.getNowPlayingText());

		// Row 0 has no group-16 entry while row 1 plays, so that entry belongs only to the playing
		// row. On row 1 it pauses.
		assertNull(contextEntry(0, 16));
		select(1, 16);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());

		select(1, 14);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());

		select(1, 17);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack()
	{
		// Closes the screen opened by launch before starting one with the extra.
		controller.pause().stop().destroy();
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));

		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("High Tone", text(R.id.track_title));
	}

	@Test
	public void playAfterAnAutoPlayTrackPastTheEndPlaysTheFirstTrack()
	{
		controller.pause().stop().destroy();
		// Index 9 is past the three rows, so nothing starts playing. Play then begins at the first
		// track.
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 9));
		assertNotEquals(PlaybackState.Playing, service.getPlaybackState());

		click(R.id.play);

		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Low Tone", text(R.id.track_title));
	}

	@Test
	public void theScreenKeepsItsStateWhenRecreated()
	{
		// One repeat click sets ONE_TRACK, as in repeatButtonCycles.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		tapRow(1);

		controller.recreate();
		// Recreation builds a new activity, so the field must point at it before any views are
		// read.
		activity = controller.get();
		host.settle();

		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("1:23", text(R.id.time_total));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}
}
