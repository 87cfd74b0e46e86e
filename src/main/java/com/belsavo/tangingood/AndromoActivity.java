package com.belsavo.tangingood;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content through the setContentView() hook, sets up
 * the toolbar as the action bar, and calls the hooks of its subclass where their names say.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent screens can be reached from it.
	 */
	static class ParentChecker
	{
		/**
		 * True when the screen names a parent that is another activity of this app. The style
		 * names the look the up button takes; this app has one.
		 */
		boolean isReachable(AndromoActivity activity, String style)
		{
			String[] parentClassNames = activity.getParentClassNamesArray();
			if (parentClassNames == null) return false;
			String packagePrefix = activity.getPackageName() + ".";
			for (String className : parentClassNames)
			{
				String fullClassName = packagePrefix + className;
				if (fullClassName.equals(activity.getClass().getName())) continue;
				try
				{
					activity.getPackageManager().getActivityInfo(
							new ComponentName(activity, fullClassName), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not an activity of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The screen is built by now: the toolbar's color goes to the subclass, -1 asking it to
		// take its tints from the toolbar theme. The ad comes last.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		if (getHandleCustomWindowColor())
		{
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing()) onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(titleResId);
		else setTitle(titleResId);
	}

	/**
	 * Finishes the options menu that the subclass inflated. addBaseItems asks for the base's own
	 * items; this app's base has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
