/*
 * Launches the main activity with a launcher intent and checks that the list shows one row per
 * entry in the track-title array, in the same order, with the expected action bar title and the
 * empty now-playing label.
 */
package com.belsavo.tangingood;

import static org.junit.Assert.assertEquals;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launchShowsARowForEachShippedTrack()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.belsavo.tangingood", Audio546069.class.getName());
		Host host = new Host();
		Audio546069 activity = Robolectric.buildActivity(Audio546069.class, launch).setup().get();
		host.settle();

		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio546069_track_titles);
		// Child count equals the array length only while every row fits on screen, because a
		// RecyclerView holds children only for visible rows.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		assertEquals("Tangingood Tones", activity.getSupportActionBar().getTitle());
		assertEquals(activity.getString(R.string.no_track),
				((TextView)activity.findViewById(R.id.track_title)).getText());
	}
}
