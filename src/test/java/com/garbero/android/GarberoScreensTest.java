/*
 * Robolectric tests of the library's screens and watchers: the scheduled login's notification
 * countdown, LoginActivity's error dialogs, the update toast, notification and dialog, Watcher
 * hooks, an offline session going online, and the instrumentation entry point. setUp builds a
 * harness, which resets the library's static state, and stores credentials before each test. Tests
 * move the main looper either by idleFor on its clock or by GarberoHarness.runUntil, and check
 * results through Robolectric shadows of toasts, dialogs, notifications and registered receivers,
 * or through files the library stored.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranenor.speedtest.activities.MainTabActivity;
import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.logic.Session;
import com.garbero.android.logic.Watcher;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.Notifier;
import com.garbero.android.ui.UpdateDialog;
import com.garbero.collector.CollectorServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GarberoScreensTest {
	private GarberoHarness harness;
	private Context context;

	@Before
	public void setUp() throws Exception {
		harness = new GarberoHarness();
		context = RuntimeEnvironment.getApplication();
		Garbero.setCredentials(context, "tester@example.com", "secret");
	}

	@After
	public void tearDown() {
		harness.close();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification; the tests expect the library's to be the only one.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static String text(Notification n) {
		// String.valueOf turns missing text into "null" instead of failing, so the comparison
		// simply fails.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Opens the login screen for the application key, as the library composes it, and taps login. */
	private LoginActivity logIn(String appKey) {
		// Builds the intent as the library composes it, with the application's real version.
		Intent open = LoginActivity.compose(context, "tester@example.com", "secret", appKey,
				com.garbero.android.util.System.getApplicationVersion(context));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
		login.findViewByName("btn_login").performClick();
		return login;
	}

	private static void runUntilLoginFailedWith(String message) {
		// The dialog is checked for null before its message is read; polling stops once the latest
		// alert shows exactly this message.
		GarberoHarness.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30000);
	}

	@Test
	public void scheduledSessionCountsDownInTheNotificationThenLogsIn() {
		// startNewSession, unlike startNewSessionNow, schedules the login and counts down from 6
		// seconds in a toast and a notification.
		assertTrue(Garbero.startNewSession(context, "SPEEDTEST-BETA-KEY"));
		// The notification's receivers take this app's own intents only.
		int notifierReceivers = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Matching on the name prefix also counts receivers that are nested or anonymous
			// classes of Notifier.
			if (w.broadcastReceiver.getClass().getName().startsWith(Notifier.class.getName())) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags);
				notifierReceivers++;
			}
		}
		assertEquals(3, notifierReceivers);
		assertEquals("Logging tester in to the beta test in 6 seconds.", ShadowToast.getTextOfLatestToast());
		assertEquals("Logging tester in in 6 seconds. Tap to change.", text(notification()));
		// idleFor moves the looper's clock by 2 s, so the notification now reads 4 seconds and no
		// login has been sent yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Logging tester in in 4 seconds. Tap to change.", text(notification()));
		assertTrue(harness.collector.getLogins().isEmpty());
		// The remaining 4 s end the 6 s countdown, and the login is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		GarberoHarness.runUntil(GarberoHarness::onlineSession, 30000);
		assertEquals("tester@example.com", harness.collector.getLogins().get(0).optString("email"));
	}

	@Test
	public void notificationOpensTheLoginScreenWhichShowsTheWrongCredentialsDialog() throws Exception {
		Garbero.startNewSession(context, "SPEEDTEST-BETA-KEY");
		// Sending the notification's content intent opens LoginActivity; idle delivers it so the
		// started intent can be read.
		notification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
		EditText email = (EditText) login.findViewByName("email_edit");
		assertEquals("tester@example.com", email.getText().toString());
		// The version line shows the name and, in brackets, the number of the running application.
		assertEquals("Version 2.1.0 (20100)", ((TextView) login.findViewByName("app_version")).getText().toString());

		((EditText) login.findViewByName("password_edit")).setText("wrong");
		login.findViewByName("btn_login").performClick();
		runUntilLoginFailedWith("Wrong e-mail or password.");
		assertFalse(login.isFinishing());

		// The collector never saw a login before the tap: the countdown was cancelled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(1, harness.collector.getLogins().size());

		logIn("INACTIVE-KEY");
		runUntilLoginFailedWith("Beta testing of this application is not active.");
		// One device may log in to this application: this one can, another one then can't.
		LoginActivity first = logIn("ONE-DEVICE-KEY");
		GarberoHarness.runUntil(first::isFinishing, 30000);
		// A new ANDROID_ID makes the library look like a second device to the collector.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
		logIn("ONE-DEVICE-KEY");
		runUntilLoginFailedWith("Too many devices are registered for this application.");
	}

	@Test
	public void updateFromTheCollectorGivesToastNotificationActionAndDialog() {
		assertTrue(Garbero.startNewSessionNow(context, "OUTDATED-KEY"));
		GarberoHarness.runUntil(() -> "This version can no longer send logs. An update is on its way.".equals(ShadowToast.getTextOfLatestToast()), 30000);
		// getSavedIntent gives the intent wrapped by the notification's pending intent: a view of
		// the update's download link.
		Intent view = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/beta/speedtest-2.2.0.apk", view.getDataString());
		assertEquals("Version 2.2.0 (20200) is available. Tap to update.", text(notification()));

		String shown = updateDialogAfterLogIn("OUTDATED-KEY");
		assertTrue(shown, shown.contains("2.2.0 (20200)") && shown.contains("http://www.example.com/beta/speedtest-2.2.0.apk"));
		assertTrue(shown, shown.contains("Update available") && shown.contains("A recommended update") && shown.contains("You can keep using this version."));
		shown = updateDialogAfterLogIn("EXPIRED-KEY");
		assertTrue(shown, shown.contains("Update required") && shown.contains("A MANDATORY update") && shown.contains("This version can no longer be used."));

		// Without update details, the dialog shows "(None)".
		UpdateDialog unknown = new UpdateDialog(context, null);
		unknown.show();
		assertTrue(texts(unknown.getWindow().getDecorView()).contains("(None)"));
	}

	/** The texts of the update dialog that the login screen shows for the application key. */
	private String updateDialogAfterLogIn(String appKey) {
		// Clearing the shadow's dialogs keeps a dialog from an earlier login from being mistaken
		// for this one.
		ShadowDialog.reset();
		logIn(appKey);
		GarberoHarness.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 30000);
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void watcherReportsAHookedConditionChange() throws Exception {
		Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY");
		GarberoHarness.runUntil(GarberoHarness::onlineSession, 30000);
		GarberoHarness.runUntil(() -> Garbero.getClient().getActiveSession().getConfiguration() != null, 30000);
		// The collector's configuration for this key watches Power, Network, System and Custom
		// conditions.
		assertEquals(EnumSet.of(Filter.Power, Filter.Network, Filter.System, Filter.Custom),
				Garbero.getClient().getActiveSession().getConfiguration().getConditionFilter());
		// The sticky battery broadcast, once delivered by idle, should lead to a CONDITION message
		// in a stored packet.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(Looper.getMainLooper()).idle();
		GarberoHarness.runUntil(() -> stored("\"group\": \"CONDITION\""), 10000);
		Locale locale = Locale.getDefault();
		// Switching the default locale and broadcasting the change should store the new locale's
		// display name; the old default is restored afterwards.
		Locale.setDefault(Locale.GERMANY);
		context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		GarberoHarness.runUntil(() -> stored("\"locale\": \"" + Locale.GERMANY.getDisplayName() + "\""), 10000);
		Locale.setDefault(locale);

		// Custom alone gets the battery receiver, which stays while Custom outlives Power; each
		// telephony event asked for stays asked for.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Counts battery receivers before hooking, so the check below sees the ones this Watcher
		// adds.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).size();
		Watcher watcher = new Watcher(Garbero.getClient());
		watcher.hook(Filter.Custom);
		watcher.hook(Filter.Power);
		watcher.unhook(Filter.Power);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(battery).size() > before);
		watcher.hook(Filter.Telephony);
		// getListenersForFlags is not public in the shadow, so it is called through reflection.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		Object telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// After hooking Telephony, each of these three events must have at least one listener.
		for (int event : new int[] { PhoneStateListener.LISTEN_SERVICE_STATE, PhoneStateListener.LISTEN_SIGNAL_STRENGTH, PhoneStateListener.LISTEN_CELL_LOCATION }) {
			assertTrue(((Iterable<?>) listeners.invoke(telephony, event)).iterator().hasNext());
		}
	}

	/**
	 * Collects the text of every TextView, buttons included, depth first, one per line.
	 */
	private static String texts(android.view.View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Whether a packet of the library's storage holds the text. */
	private boolean stored(String text) {
		// Searches from the parent of the files directory, so a packet anywhere under the
		// application's data directory counts.
		return find(context.getFilesDir().getParentFile(), text);
	}

	private static boolean find(File dir, String text) {
		// listFiles gives null for a path it cannot list, which ends that branch.
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			try {
				// Files are read as UTF-8; a file that cannot be read is skipped by the catch and
				// the search goes on.
				if (f.isDirectory() ? find(f, text) : new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
					return true;
				}
			} catch (Exception ex) {
				// not readable
			}
		}
		return false;
	}

	@Test
	public void offlineSessionUploadsWhenTheNetworkReturns() throws Exception {
		// The port is kept so that a new collector can later listen where the library already
		// points.
		int port = harness.collector.getPort();
		harness.collector.stop();
		Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY");
		GarberoHarness.runUntil(() -> Garbero.getClient().getActiveSession().getConfiguration() != null, 30000);
		Session session = Garbero.getClient().getActiveSession();
		assertTrue(session.isOffline());
		Log.w("Example", "written while offline");
		// Adds an ISSUE message directly to the offline session's storage.
		Garbero.getClient().getActiveSession().putMessage("ISSUE", 1.0, new com.garbero.android.common.Tree(), null);

		CollectorServer back = new CollectorServer(port);
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// A connectivity broadcast with the still connected network should make the library
			// log in again and upload what was stored offline.
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
			GarberoHarness.runUntil(() -> {
				for (JSONObject m : back.getMessages()) {
					if ("written while offline".equals(m.optJSONObject("data").optString("message"))) {
						return true;
					}
				}
				return false;
			}, 30000);
			// The same session object is now online and holds a key from the collector.
			assertFalse(session.isOffline());
			assertFalse(session.getSessionKey().startsWith("$local$"));
		} finally {
			// Stops the second collector even when an assertion fails, since the harness only
			// closes its own.
			back.stop();
		}
	}

	@Test
	public void instrumentationIsDeclaredAndStartsTheAppsLaunchEntryPoint() {
		assertTrue(Garbero.checkInstrumentation(context));
		// Running the original entry point should start the launch activity, MainTabActivity.
		GarberoInstrumentation.invokeOriginalEntryPoint(context);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
		// Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the
		// started intent must carry it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
