/*
 * Checks how a Playlist moves between tracks on previous, on next and at a track's end. This
 * covers every repeat mode and shuffle, with no Android runtime. Each test builds a small playlist
 * through the same helper and walks it, checking the index and what each move returns.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsavo.tangingood.Playlist.AdvanceReason;
import com.belsavo.tangingood.Playlist.RepeatMode;
import com.belsavo.tangingood.Playlist.ShuffleMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The rules that previous, next and a track's end follow. */
public class PlaylistOrderTest
{
	/**
	 * Builds size entries named track0.wav, track1.wav and so on, used as both files and titles,
	 * then sets the current index.
	 */
	private static Playlist playlist(int size, int current, RepeatMode repeatMode)
	{
		String[] files = new String[size];
		for (int i = 0; i < size; i++) files[i] = "track" + i + ".wav";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist", null);
		expander.repeatMode = repeatMode;
		Playlist playlist = expander.setEntries(files, files, new String[0], new String[0]).build();
		playlist.setCurrentIndex(current);
		return playlist;
	}

	@Test
	public void theLastTrackWrapsOnlyWhenRepeatingAll()
	{
		Playlist off = playlist(3, 2, RepeatMode.OFF);
		// At the last of three tracks with repeat off, neither a completion nor a manual next
		// moves, and both return false.
		assertFalse(off.next(AdvanceReason.COMPLETED));
		assertFalse(off.next(AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());

		Playlist all = playlist(3, 2, RepeatMode.ALL_TRACKS);
		assertTrue(all.next(AdvanceReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		// From index 0, previous wraps back to the last track, index 2.
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist first = playlist(3, 0, RepeatMode.OFF);
		first.previous();
		assertEquals(0, first.getCurrentIndex());
	}

	@Test
	public void repeatingOneTrackHoldsOnlyAtItsEnd()
	{
		Playlist playlist = playlist(3, 1, RepeatMode.ONE_TRACK);
		// A completion keeps index 1, while a manual next still moves on to 2.
		assertTrue(playlist.next(AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsFromTheCurrentTrackAndPlaysEachOnce()
	{
		Playlist playlist = playlist(8, 5, RepeatMode.OFF);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		// With current index 5 of 8, the shuffled order must begin at 5.
		playlist.shuffle();
		assertEquals(Integer.valueOf(5), playlist.shuffledItems.get(0));

		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		for (int i = 1; i < 8; i++)
		{
			// Seven completions follow shuffledItems one by one, and the set of indices played
			// reaches all 8.
			assertTrue(playlist.next(AdvanceReason.COMPLETED));
			assertEquals(playlist.shuffledItems.get(i), Integer.valueOf(playlist.getCurrentIndex()));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(8, played.size());
		// The order is used up and repeat is off, so a further completion returns false.
		assertFalse(playlist.next(AdvanceReason.COMPLETED));
	}
}
