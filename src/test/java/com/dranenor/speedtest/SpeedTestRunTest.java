/*
 * Runs full tests on the speed test screen through AppHarness with the policy accepted: shown and
 * saved results and what the harness's server received, the gauge matrices, a second run from the
 * restart bar, the no-network path, the once-per-version upgrade prompt across relaunches, and ads
 * and analytics around pause and resume. The main looper is run by runUntil or idled by hand
 * wherever the screen posts work.
 */
package com.dranenor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranenor.speedtest.activities.SpeedTestActivity;
import com.dranenor.speedtest.widgets.GaugeView;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.TestResult;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.syrario.android.speedtes.R;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		SpeedTestApplication.sInstance.privacyPolicyAccept();
		app = new AppHarness();
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void testRunShowsResultsAndSavesThemUnderTheServersId() {
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		ServerConfig searched = SpeedTestApplication.sInstance.getSpeedTestHandler().getCurrentServer();
		app.runTest(0);
		SpeedTestActivity activity = app.speedTest();

		assertTrue(AppHarness.text(activity, R.id.results_ping_value).matches("\\d+ms"));
		assertTrue(AppHarness.text(activity, R.id.results_download_value).matches("\\d+kbps"));
		assertTrue(AppHarness.text(activity, R.id.results_upload_value).matches("\\d+kbps"));
		assertEquals("SPEED TEST COMPLETE", AppHarness.text(activity, R.id.hud_text));

		List<TestResult> results = SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date);
		assertEquals(1, results.size());
		TestResult result = results.get(0);
		// As the test's first result it is saved with id 1 and names the server the search chose.
		assertEquals(1, result.getResultId());
		assertEquals(searched.getName(), result.getServerName());
		assertEquals("127.0.0.1", result.getExternalIp());
		assertTrue(result.getDownload() > 0 && result.getUpload() > 0);
		assertEquals(40.7128, result.getLatitude(), 1e-6);
		// The posted form starts with the id and download and names the server by its id.
		String posted = app.server.getPostedResults().get(0);
		assertTrue(posted.startsWith("id=1&download=" + result.getDownload()));
		assertTrue(posted.contains("&serverid=" + searched.getServerId() + "&"));
		// At least 2 * 1024 * 1024 = 2097152 bytes must have reached the server while uploading.
		assertTrue(app.server.getLastUploadBytes() >= 2 * 1024 * 1024);

		List<String> tracked = GoogleAnalyticsTracker.getInstance().getTracked();
		assertTrue(tracked.contains("page /speedtest"));
		assertTrue(tracked.contains("event Android_Speedtest/begin_test/null/-1"));
	}

	/**
	 * After layout the needle keeps its scale and shows the zero angle, so later turns start from
	 * there; the intro mirrors both right blooms, each by its own width.
	 */
	@Test
	public void gaugeNeedleIsScaledAndAtZeroAfterLayoutAndTheIntroMirrorsBothBlooms() {
		app.launch();
		GaugeView gauge = (GaugeView) app.speedTest().findViewById(R.id.gauge);
		shadowOf(Looper.getMainLooper()).idle();
		float[] m = new float[9];
		((ImageView) gauge.getChildAt(1)).getImageMatrix().getValues(m);
		// For rotation θ and scale s the matrix holds MSCALE_X = s·cos θ and MSKEW_Y = s·sin θ, so
		// atan2 gives the angle, -85 degrees, and hypot gives s.
		assertEquals(-85, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
		assertEquals(SpeedTestApplication.getScaleFromNorm(), Math.hypot(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y]), 1e-4);

		gauge.animationGaugeIntro();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup right = (ViewGroup) ((ViewGroup) gauge.getChildAt(gauge.getChildCount() - 1)).getChildAt(1);
		for (int i = 0; i < 2; i++) {
			ImageView bloom = (ImageView) right.getChildAt(i);
			bloom.getImageMatrix().getValues(m);
			// Scale -1 with a translation equal to the width maps x to width − x, so each bloom is
			// mirrored yet still covers 0 to its width.
			assertEquals(-1, m[Matrix.MSCALE_X], 0);
			assertEquals(bloom.getDrawable().getIntrinsicWidth(), m[Matrix.MTRANS_X], 0);
		}
	}

	@Test
	public void restartBarRunsASecondTest() {
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		app.runTest(0);
		AppHarness.clickIn(app.speedTest().findViewById(R.id.restart_bar));
		// The second run is done once two results are saved and the restart bar shows again.
		AppHarness.runUntil(() -> SpeedTestDB.getResultsCount() == 2
				&& app.speedTest().findViewById(R.id.restart_bar).getVisibility() == View.VISIBLE, 120000);
		assertEquals(2, app.server.getPostedResults().size());
		assertTrue(GoogleAnalyticsTracker.getInstance().getTracked().contains("event Android_Speedtest/restart_test/null/-1"));
	}

	@Test
	public void noNetworkShowsTheErrorAndTryAgain() {
		ConnectivityManager cm = (ConnectivityManager) SpeedTestApplication.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the search stops at TRY AGAIN and stores no servers.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.launch();
		app.runUntilArmsButton("TRY AGAIN");
		assertEquals("Network communication issues", AppHarness.text(app.speedTest(), R.id.message));
		assertEquals(0, SpeedTestDB.countAllServers());
	}

	/** Closes the launcher and its Speed Test screen; the process and its engine live on. */
	private void closeLauncher() {
		// Screens are taken down in lifecycle order; clearing the field makes speedTest() build a
		// new screen from the next launcher.
		app.speedTestController.pause().stop().destroy();
		app.controller.pause().stop().destroy();
		app.speedTestController = null;
	}

	private static long upgradePrompts() {
		// ShadowDialog keeps every shown dialog until reset, so this counts upgrade prompts since
		// the last reset.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "We have a new version available. Would you like to upgrade now?".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	@Test
	public void newerVersionPromptsOncePerVersionOnTheOpenScreen() {
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		assertEquals(1, upgradePrompts());

		closeLauncher();
		ShadowDialog.reset();
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		assertEquals(0, upgradePrompts());

		closeLauncher();
		// Once the server reports 2.3.0, not yet prompted for, the next launch prompts again and
		// the prompt stays showing.
		app.server.setLatestVersion("2.3.0");
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		assertEquals(1, upgradePrompts());
		SpeedTestActivity open = app.speedTest();
		assertTrue(shadowOf(open).getDialogById(shadowOf(open).getLastShownDialogId()).isShowing());
	}

	@Test
	public void adsAndAnalyticsFollowPauseAndResume() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		int before = tracker.getTracked().size();
		app.launch();
		app.speedTest();
		List<String> tracked = tracker.getTracked().subList(before, tracker.getTracked().size());
		assertEquals("event Android_Speedtest/app_active/null/-1", tracked.get(0));
		assertFalse(tracked.contains("event Android_Speedtest/app_inactive/null/-1"));
		View ads = app.speedTest().findViewById(R.id.adwhirl_layout);
		int shown = ads.getVisibility();
		// Pausing hides the ads at once, while the inactive event and the stopped tracker need
		// 5000 ms of looper time.
		app.speedTestController.pause();
		assertEquals(View.INVISIBLE, ads.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(tracker.getTracked().contains("event Android_Speedtest/app_inactive/null/-1"));
		assertFalse(tracker.isStarted());
		app.speedTestController.resume();
		assertEquals(shown, ads.getVisibility());
	}
}
