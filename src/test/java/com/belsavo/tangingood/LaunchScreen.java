/*
 * Launches the activity that the package manager resolves for MAIN/LAUNCHER in this package, with
 * NEW_TASK as a launcher would set it, and settles a Host so the bound and started services run.
 * It then prints the toolbar title, each laid-out row title, the track title, the two times and
 * whether each player control is shown. Finally it draws the decor view into an ARGB bitmap and
 * writes it out as a PNG.
 */
package com.belsavo.tangingood;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): launches the app's MAIN/LAUNCHER activity as the launcher would, lets it
 * settle, prints what the screen shows and writes target/screen.png. Run with -Dtest=LaunchScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen
{
	@Test
	public void launch() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is taken, and get(0) throws if no activity declares the launcher intent.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The Host is built before the activity, so its bindService answers are in place when the
		// activity binds.
		Host host = new Host();
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Activity> activityClass =
				(Class<? extends android.app.Activity>)Class.forName(launcher.activityInfo.name);
		android.app.Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		host.settle();

		// The cast assumes the launcher activity is an AndromoActivity, to reach its support
		// action bar.
		System.out.println("Toolbar title: " + ((AndromoActivity)activity).getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the rows that the RecyclerView has laid out as children are printed, which may be
		// fewer than the playlist's entries.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("Row " + (i + 1) + ": " +
					((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		System.out.println("Track title: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
		System.out.println("Time: " + ((TextView)activity.findViewById(R.id.time_current)).getText() +
				" / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
		int[] controls = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
				R.id.indicator_repeat, R.id.seekbar };
		for (int id : controls)
		{
			View control = activity.findViewById(id);
			System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": " +
					(control.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}

		View window = activity.getWindow().getDecorView();
		// Native graphics mode makes the draw produce real pixels, and the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative, so the file lands under the working directory the test runs from.
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
