/*
 * Robolectric tests of a Garbero session's lifecycle against the CollectorServer that
 * GarberoHarness starts: login, offline fallback, log packets, crash reports, the problem screen
 * and ending a session. Each test builds a new harness, which resets Garbero's static state and
 * points it at the collector, and closes it afterwards. Tests drive the library through its static
 * API, then run the main looper with runUntil until the collector has recorded what they expect,
 * which received checks.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.garbero.android.logic.Session;
import com.garbero.android.ui.ProblemActivity;

import com.garbero.android.util.Strings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GarberoJobsTest {
	private GarberoHarness harness;
	private Context context;

	@Before
	public void setUp() throws Exception {
		harness = new GarberoHarness();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		harness.close();
	}

	@Test
	public void sessionLogsInWithTheCollectorsKey() {
		final List<Boolean> finished = new ArrayList<Boolean>();
		Garbero.addOnLoginFinishedListener(success -> finished.add(success));
		Garbero.setCredentials(context, "tester@example.com", "secret");
		// startNewSessionNow starts at once; the offline test below expects false from a second
		// call while a session is active.
		assertTrue(Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY"));
		GarberoHarness.runUntil(() -> !finished.isEmpty(), 30000);
		assertEquals(Boolean.TRUE, finished.get(0));
		assertTrue(GarberoHarness.onlineSession());
		JSONObject login = harness.collector.getLogins().get(0);
		// The collector receives the MD5 hex of the password, not the password itself.
		assertEquals(Strings.md5Hex("secret"), login.optString("password"));
		assertEquals("tester@example.com", login.optString("email"));
		assertTrue(Garbero.getClient().getActiveSession().canLog());
	}

	private void startOnline() {
		Garbero.setCredentials(context, "tester@example.com", "secret");
		assertTrue(Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY"));
		// Waits until onlineSession holds, so callers can assume that what they log next has a
		// logged-in session with the collector's key.
		GarberoHarness.runUntil(GarberoHarness::onlineSession, 30000);
	}

	private boolean received(String group, String field, String value) {
		for (JSONObject message : harness.collector.getMessages()) {
			JSONObject data = message.optJSONObject("data");
			// A message matches when its group equals group and its nested data object has field
			// equal to value; messages without a data object are skipped.
			if (group.equals(message.optString("group")) && data != null && value.equals(data.optString(field))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unreachableCollectorGivesAnOfflineSession() {
		harness.collector.stop();
		final List<Boolean> finished = new ArrayList<Boolean>();
		Garbero.addOnLoginFinishedListener(success -> finished.add(success));
		assertTrue(Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY"));
		GarberoHarness.runUntil(() -> !finished.isEmpty(), 30000);
		assertTrue(Garbero.getClient().getActiveSession().isOffline());
		// When the collector cannot be reached, the session runs offline under a local key
		// beginning "$local$".
		assertTrue(Garbero.getClient().getActiveSession().getSessionKey().startsWith("$local$"));
		assertFalse(Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY"));
	}

	@Test
	public void logsAreStoredInPacketsAndUploaded() {
		startOnline();
		Log.i("Example", "first line");
		Log.w("Example", "second line");
		// A single line stays in local storage until its packet is full.
		assertFalse(received("LOG", "message", "first line"));
		// A packet is sent once it is full: about 400 kB of messages.
		String line = new String(new char[300]).replace('\0', 'x');
		for (int i = 0; i < 1500; i++) {
			Log.d("Example", line);
		}
		GarberoHarness.runUntil(() -> received("LOG", "message", "second line"), 30000);
		assertTrue(received("LOG", "level", "WARNING"));
		// Log.d lines are expected to arrive at the collector with level VERBOSE.
		assertTrue(received("LOG", "level", "VERBOSE"));
	}

	@Test
	public void uncaughtExceptionIsReportedAsCrashAndPassedOn() throws Exception {
		startOnline();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// join makes sure the thread has died before polling; the crash should reach the collector
		// as "class -> message" and then be passed on to the harness's handler installed before
		// the library's.
		crashing.join();
		GarberoHarness.runUntil(() -> received("ISSUE", "type", "CRASH"), 30000);
		assertTrue(received("ISSUE", "message", "java.lang.IllegalStateException -> boom"));
		assertEquals("boom", harness.uncaught.get(0).getMessage());
	}

	@Test
	public void problemScreenRefusesAnEmptyMessageAndSendsAWrittenOne() {
		startOnline();
		final List<String> reported = new ArrayList<String>();
		Garbero.addOnProblemReportedListener(message -> reported.add(message));
		// problem() starts ProblemActivity; the test takes the started intent and builds the
		// activity from it itself.
		Garbero.problem();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, open).setup().get();
		Button report = (Button) problem.findViewByName("btn_next");
		// With an empty message field, the tap shows a toast and keeps the screen open.
		report.performClick();
		assertEquals("Please describe the problem first.", ShadowToast.getTextOfLatestToast());
		assertFalse(problem.isFinishing());

		((EditText) problem.findViewByName("message_edit")).setText("The gauge froze");
		report.performClick();
		assertTrue(problem.isFinishing());
		// Both the collector message and the listener callback must have arrived.
		GarberoHarness.runUntil(() -> received("ISSUE", "message", "The gauge froze") && !reported.isEmpty(), 30000);
		assertEquals("The gauge froze", reported.get(0));
	}

	@Test
	public void endEndsTheSession() {
		startOnline();
		Session session = Garbero.getClient().getActiveSession();
		Garbero.end();
		// Ending may take longer than a login, hence the 90 s limit; afterwards the session is
		// neither active nor listed.
		GarberoHarness.runUntil(() -> Garbero.getClient().getActiveSession() == null, 90000);
		assertFalse(Garbero.getClient().getSessions().contains(session));
	}
}
