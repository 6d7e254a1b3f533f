/*
 * Drives the settings, about and privacy-policy screens through an AppHarness that setUp creates
 * and tearDown closes. Most tests first let the launcher's server search reach BEGIN TEST and
 * record the chosen server in searched, and only then open the settings tab. Started intents and
 * dialogs are read back from Robolectric's shadows rather than launched.
 */
package com.dranenor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtest.activities.AboutActivity;
import com.dranenor.speedtest.activities.PrivacyPolicyActivity;
import com.dranenor.speedtest.activities.SettingsActivity;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syrario.android.speedtes.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		app = new AppHarness();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/** The server that the search made current. */
	private String searched;

	private SettingsActivity searchThenOpenSettings() {
		// Accepting the policy up front keeps its dialog from appearing when the speed test screen
		// opens, so the search can run on.
		SpeedTestApplication.sInstance.privacyPolicyAccept();
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		searched = currentServer();
		// Each openTab call builds a new activity from the tab's intent, which is how the tests
		// check what a fresh screen reads back.
		return app.<SettingsActivity>openTab("settings").get();
	}

	/**
	 * Taps the child at that index of a segmented control; the tests read that index back as the
	 * stored setting.
	 */
	private static void segment(SettingsActivity settings, int control, int index) {
		((ViewGroup) settings.findViewById(control)).getChildAt(index).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void unitAndSortOrderAreStoredAndComeBack() {
		SettingsActivity settings = searchThenOpenSettings();
		assertEquals(1, ((TextView) ((ViewGroup) settings.findViewById(R.id.sort_history)).getChildAt(1)).getLineCount());
		// Segment 2 of the units and segment 1 of the sort order are stored as speedUnitIndex 2
		// and historySortOrder 1, and the rebuilt screen shows them selected.
		segment(settings, R.id.display_speeds, 2);
		segment(settings, R.id.sort_history, 1);
		assertEquals(2, SettingsDb.getSettingInt("speedUnitIndex", 0));
		assertEquals(1, SettingsDb.getSettingInt("historySortOrder", 0));
		SettingsActivity again = app.<SettingsActivity>openTab("settings").get();
		assertTrue(((ViewGroup) again.findViewById(R.id.display_speeds)).getChildAt(2).isSelected());
		assertTrue(((ViewGroup) again.findViewById(R.id.sort_history)).getChildAt(1).isSelected());
		assertEquals(searched, AppHarness.text(again, R.id.current_server));
		assertEquals("127.0.0.1", AppHarness.text(again, R.id.external_ip));
		assertEquals("40.7128", AppHarness.text(again, R.id.latitude));
	}

	private static String currentServer() {
		return SpeedTestApplication.sInstance.getSpeedTestHandler().getCurrentServer().getName();
	}

	private static String serverName(View row) {
		return ((TextView) row.findViewById(R.id.changeserver_servername)).getText().toString();
	}

	/**
	 * Under a French locale the Boston row's distance reads 306 km; the US test below shows the
	 * same row as 190mi.
	 */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void chosenServerIsUsedByTheNextTestAndCanBeDeselected() {
		SettingsActivity settings = searchThenOpenSettings();
		settings.findViewById(R.id.change_button).performClick();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		View boston = list.getAdapter().getView(3, null, list);
		assertEquals("Boston, MA", serverName(boston));
		assertEquals("306 km", ((TextView) boston.findViewById(R.id.changeserver_distance)).getText().toString());
		// Boston unless the search chose it; then the next farthest.
		int row = searched.equals("Boston, MA") ? 2 : 3;
		View picked = list.getAdapter().getView(row, null, list);
		String pickedName = serverName(picked);
		// Picking a row stores its server id as CurrentServerId and shows its name as the current
		// server at once.
		picked.performClick();
		assertEquals(pickedName, SpeedTestDB.getServer(SettingsDb.getSettingLong(settings, "CurrentServerId", -1)).getName());
		assertEquals(pickedName, AppHarness.text(settings, R.id.current_server));

		// With no results yet, runTest waits for the count to reach 1, and that result must carry
		// the picked server's name.
		app.runTest(0);
		assertEquals(pickedName, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).get(0).getServerName());

		// Clicking the picked row again clears the choice to -1, and the current server falls back
		// to the one the search chose.
		list.getAdapter().getView(row, null, list).performClick();
		assertEquals(-1L, SettingsDb.getSettingLong(settings, "CurrentServerId", 0));
		assertEquals(searched, currentServer());
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void serverListShowsMilesOnAUsDevice() {
		SettingsActivity settings = searchThenOpenSettings();
		settings.findViewById(R.id.change_button).performClick();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		assertEquals("190mi", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.changeserver_distance)).getText().toString());
	}

	@Test
	public void hiddenCodeShowsThreadCountsWhichTheEngineTakes() {
		SettingsActivity settings = searchThenOpenSettings();
		// After segment 0 alone, the change button opens only the server list with the hidden
		// panel gone, and Back closes it.
		segment(settings, R.id.display_speeds, 0);
		settings.findViewById(R.id.change_button).performClick();
		assertEquals(View.GONE, settings.findViewById(R.id.hidden).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.change).getVisibility());
		settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);

		// Digits below 3 tap that unit segment and digits from 3 up tap sort segment digit minus
		// 3, so 4 taps sort segment 1; after the whole run the change button shows the hidden
		// panel.
		for (char digit : "120453102435".toCharArray()) {
			int d = digit - '0';
			if (d < 3) {
				segment(settings, R.id.display_speeds, d);
			} else {
				segment(settings, R.id.sort_history, d - 3);
			}
		}
		settings.findViewById(R.id.change_button).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.hidden).getVisibility());
		assertEquals(SpeedTestEngine.getInstance().getDeviceId(), ((EditText) settings.findViewById(R.id.device_id)).getText().toString());
		((EditText) settings.findViewById(R.id.download_thread_count)).setText("3");
		// The count reads 3 straight after typing, with no save step.
		assertEquals(3, SpeedTestEngine.getInstance().getDownloadThreadCount());
		// The engine instance outlives the activity, so its defaults are put back for later code.
		SpeedTestEngine.getInstance().setDownloadThreadCountFixed(false);
		SpeedTestEngine.getInstance().setDownloadThreadCount(SpeedTestEngine.DEFAULT_DOWNLOAD_THREAD_COUNT);
	}

	@Test
	public void aboutLoadsItsPageAndLinksLeaveTheApp() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView web = (WebView) about.findViewById(R.id.webview);
		// Returning true keeps the link out of the WebView; the screen starts an ACTION_VIEW
		// intent for it instead.
		assertEquals("http://www.example.com/mobile/", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/more"));
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/more", view.getDataString());
	}

	@Test
	public void privacyPolicyDialogAgreeAndRead() {
		app.launch();
		app.speedTest();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Privacy policy", shadowOf(dialog).getTitle().toString());
		// Once the looper runs, the positive button starts the policy screen; leaving it with Back
		// does not accept the policy.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent read = shadowOf(app.speedTest()).getNextStartedActivity();
		PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, read).setup().get();
		assertEquals("http://www.example.com/privacy/", shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
		policy.findViewById(R.id.back_button).performClick();
		assertTrue(policy.isFinishing());
		assertFalse(SpeedTestApplication.sInstance.privacyPolicyUserHasAccepted());

		// Pause and resume show the dialog again while unaccepted; here the negative button
		// records acceptance, after which a resume shows none.
		app.speedTestController.pause().resume();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(SpeedTestApplication.sInstance.privacyPolicyUserHasAccepted());
		app.speedTestController.pause().resume();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void cancellingThePrivacyPolicyClosesTheScreen() {
		app.launch();
		app.speedTest();
		// Cancelling the dialog finishes the speed test screen and leaves the policy unaccepted.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(app.speedTest().isFinishing());
		assertFalse(SpeedTestApplication.sInstance.privacyPolicyUserHasAccepted());
	}
}
