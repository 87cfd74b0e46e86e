package com.belsavo.tangingood;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screen and works its rows' context menus as a user would.
 */
final class Screen
{
	/**
	 * Launches the screen. With tracks given (file, title, description and type each) the player
	 * already holds them as the screen's playlist, as after an earlier visit, and the screen
	 * takes them up when it binds to it.
	 */
	static Audio546069 launch(Host host, String... tracks)
	{
		if (tracks.length > 0)
		{
			String[][] columns = new String[4][tracks.length / 4];
			for (int i = 0; i < tracks.length; i++) columns[i % 4][i / 4] = tracks[i];
			host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Audio546069/playlist_0", null)
					.setEntries(columns[0], columns[1], columns[2], columns[3]).build());
		}
		Audio546069 activity = Robolectric.buildActivity(Audio546069.class).setup().get();
		host.settle();
		return activity;
	}

	/** The titles of the row's context menu, left open. */
	static List<String> openMenu(Audio546069 activity, int row)
	{
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) titles.add(((MenuItem)entries.getItem(i)).getTitle().toString());
		return titles;
	}

	/** Long-presses the row and picks its context menu's entry of that title. */
	static void choose(Audio546069 activity, int row, int title)
	{
		int index = openMenu(activity, row).indexOf(activity.getString(title));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
