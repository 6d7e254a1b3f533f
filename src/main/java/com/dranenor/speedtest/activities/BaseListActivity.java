/*
 * Gives list screens the same setup as BaseActivity. It sets a 32-bit window format, runs the
 * portrait-lock check through BaseActivity's static helper, and reports each resume and pause to
 * SpeedTestApplication.
 */
package com.dranenor.speedtest.activities;

import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;

public class BaseListActivity extends ListActivity
{
	public TextView findTextViewById(int id)
	{
		return (TextView) findViewById(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		BaseActivity.ensureCorrectOrientation(this);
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

}
