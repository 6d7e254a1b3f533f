package com.garbero.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.garbero.android.Garbero;
import com.garbero.android.GarberoHarness;
import com.garbero.android.Log;
import com.garbero.android.ui.ProblemActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's short example, run in Robolectric against the collector stand-in: a tester's
 * credentials, a session started now, a few log lines, a problem report sent from the problem
 * screen, and the end of the session. It prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class GarberoExample {
	@Test
	public void run() throws Exception {
		GarberoHarness harness = new GarberoHarness();
		Context context = RuntimeEnvironment.getApplication();
		try {
			Garbero.setCredentials(context, "tester@example.com", "secret");
			Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY");
			// Blocks until GarberoHarness.onlineSession holds or the limit passes, before any log
			// line is written.
			GarberoHarness.runUntil(GarberoHarness::onlineSession, 30000);

			Log.i("Example", "Speed test started");
			Log.w("Example", "Download slower than expected");
			Log.e("Example", "Upload failed", new java.io.IOException("connection reset"));

			Garbero.problem();
			// Robolectric records the intent that Garbero.problem() starts instead of launching
			// it, so it is taken here and the activity is built from it.
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, open).setup().get();
			((EditText) problem.findViewByName("message_edit")).setText("The gauge froze at 3 Mbps");
			problem.findViewByName("btn_next").performClick();
			// Waits for at least four collected messages before the session is ended.
			GarberoHarness.runUntil(() -> harness.collector.getMessages().size() >= 4, 30000);

			Garbero.end();

			for (JSONObject login : harness.collector.getLogins()) {
				System.out.println("Collector login: " + login.optString("email") + " for " + login.optString("application_key"));
			}
			for (JSONObject message : harness.collector.getMessages()) {
				JSONObject data = message.optJSONObject("data");
				// Prints the level, or the type where the data has no level.
				System.out.println("Collector message: " + message.optString("group") + " " + data.optString("level", data.optString("type"))
						+ " " + data.optString("message"));
			}
		} finally {
			// Runs even when a step throws, so the harness is always closed.
			harness.close();
		}
	}
}
