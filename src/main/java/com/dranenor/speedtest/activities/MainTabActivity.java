/*
 * Builds the launcher's tab host: each of four tabs gets a tag, a label string, an icon and an
 * Intent for the activity it hosts, and the first tab is selected when the screen is created.
 */
package com.dranenor.speedtest.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.syrario.android.speedtes.R;

/**
 * The launcher: a tab host with the Speed Test, Results, Settings and About screens.
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "speedtest", R.string.speed_test_uppercase, R.drawable.tab_speedtest, SpeedTestActivity.class);
		addTab(tabHost, "results", R.string.results_uppercase, R.drawable.tab_results, ResultsActivity.class);
		addTab(tabHost, "settings", R.string.tools_uppercase, R.drawable.tab_settings, SettingsActivity.class);
		addTab(tabHost, "about", R.string.about_uppercase, R.drawable.tab_dranenor, AboutActivity.class);
		tabHost.setCurrentTab(0);
	}

	private void addTab(TabHost tabHost, String tag, int label, int icon, Class<?> activity) {
		// The content is an Intent, so the tab host starts that activity inside the tab instead of
		// taking a view.
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label), getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}
}
