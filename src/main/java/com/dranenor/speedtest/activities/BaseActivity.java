/*
 * Shared base for the app's screens. It sets a 32-bit window format, forces portrait unless the
 * display is large enough for the app's layout turned sideways, and reports each resume and pause
 * to SpeedTestApplication. The static orientation helpers are also called by BaseListActivity,
 * which does not extend this class.
 */
package com.dranenor.speedtest.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;

public class BaseActivity extends Activity
{
	static private final String LOGTAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		ensureCorrectOrientation(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		SpeedTestApplication.activityResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		SpeedTestApplication.activityPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the portrait lock after a configuration change, and skips the call when
		// portrait is already requested.
		if ((!canDoLandscape(this)) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	static public void ensureCorrectOrientation(Activity activity)
	{
		if (!canDoLandscape(activity))
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Landscape is allowed only when the display's shorter side is at least the app's longer
	 * dimension. A 480x800 display with a 320x480 app gives 480 >= 480, which is true. The same
	 * app on a 320x480 display gives 320 < 480, which is false.
	 */
	static public boolean canDoLandscape(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();

		// Reads the app size from the application's static instance, so that instance must already
		// be set before any activity's onCreate runs.
		int width = SpeedTestApplication.sInstance.getAppWidth();
		int height = SpeedTestApplication.sInstance.getAppHeight();

		int actualScreenWidth = Math.min(display.getWidth(), display.getHeight());
		int actualAppHeight = Math.max(width, height);

		if (actualScreenWidth >= actualAppHeight)
		{
			return true;
		}

		return false;
	}

	public TextView findTextViewById(int id)
	{
		return (TextView) findViewById(id);
	}
}
