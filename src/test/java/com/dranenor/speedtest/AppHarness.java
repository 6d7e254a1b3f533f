package com.dranenor.speedtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dranenor.speedtest.activities.MainTabActivity;
import com.dranenor.speedtest.activities.SpeedTestActivity;
import com.dranenor.speedtest.widgets.ArmsView;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.standin.SpeedTestServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a user starts it: the stand-in server on 127.0.0.1, the engine's server setting
 * pointed at it, the launcher from the manifest, and the main looper run until a condition holds.
 */
public class AppHarness {
	public final SpeedTestServer server;
	public ActivityController<MainTabActivity> controller;

	public AppHarness() throws Exception {
		server = new SpeedTestServer(0);
		SettingsDb.setSettingString(SpeedTestApplication.sInstance, SettingsDb.SETTING_SERVER_URL, server.getBaseUrl());
	}

	public MainTabActivity launch() {
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		return controller.get();
	}

	public ActivityController<SpeedTestActivity> speedTestController = null;

	/**
	 * Starts the activity of the launcher's tab with this tag from the tab's own intent; the tab
	 * host of the test runtime keeps the intent but starts no activity.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> openTab(String tag) {
		TabHost.TabSpec spec = shadowOf(controller.get().getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	public SpeedTestActivity speedTest() {
		if (speedTestController == null) {
			speedTestController = openTab("speedtest");
		}
		return speedTestController.get();
	}

	/** Runs the main looper, in steps of 20 ms of its clock, until the condition holds. */
	public static void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(2);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/** Runs the main looper until the arms show their button with the given text. */
	public void runUntilArmsButton(String text) {
		final ArmsView arms = (ArmsView) speedTest().findViewById(org.syrario.android.speedtes.R.id.arms);
		runUntil(() -> arms.getArmsViewState() == ArmsView.ArmsViewState.Button
				&& texts(arms).contains(text), 60000);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every text a visible TextView under the view shows. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Clicks the first view under the given one that listens for clicks, as a tap would. */
	public static void clickIn(View view) {
		View target = clickable(view);
		if (target == null) {
			throw new AssertionError("nothing to click");
		}
		target.performClick();
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses BEGIN TEST and runs the main looper until the run is saved and the restart bar shows. */
	public void runTest(long resultsBefore) {
		final SpeedTestActivity activity = speedTest();
		clickIn(activity.findViewById(org.syrario.android.speedtes.R.id.arms));
		final View restartBar = activity.findViewById(org.syrario.android.speedtes.R.id.restart_bar);
		runUntil(() -> restartBar.getVisibility() == View.VISIBLE
				&& com.dranenor.speedtestengine.SpeedTestDB.getResultsCount() == resultsBefore + 1, 120000);
	}

	public void close() {
		server.stop();
	}
}
