package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garbero.android.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertTrue(Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY"));
		GarberoHarness.runUntil(() -> !finished.isEmpty(), 30000);
		assertEquals(Boolean.TRUE, finished.get(0));
		assertTrue(GarberoHarness.onlineSession());
		JSONObject login = harness.collector.getLogins().get(0);
		assertEquals(Strings.md5Hex("secret"), login.optString("password"));
		assertEquals("tester@example.com", login.optString("email"));
		assertTrue(Garbero.getClient().getActiveSession().canLog());
	}
}
