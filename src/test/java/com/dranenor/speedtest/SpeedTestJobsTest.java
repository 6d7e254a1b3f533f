/*
 * Checks the launcher and the server search, each test with the policy accepted and a fresh
 * AppHarness closed afterwards. One test reads the four tab specs from the tab host's shadow and
 * builds each tab's activity; the other runs the main looper until BEGIN TEST and checks the
 * chosen server against the stored list.
 */
package com.dranenor.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.widget.TabHost;

import com.dranenor.speedtest.activities.MainTabActivity;
import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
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
	public void launcherShowsFourTabsOnSpeedTest() {
		MainTabActivity main = app.launch();
		assertEquals("speedtest", main.getTabHost().getCurrentTabTag());
		String[] tags = { "speedtest", "results", "settings", "about" };
		String[] labels = { "SPEED TEST", "RESULTS", "SETTINGS", "ABOUT" };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tags[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertNotNull(app.openTab(tags[i]).get());
		}
	}

	@Test
	public void serverSearchEndsInBeginTestWithCurrentServer() {
		app.launch();
		app.runUntilArmsButton("BEGIN TEST");
		ServerConfig current = SpeedTestApplication.sInstance.getSpeedTestHandler().getCurrentServer();
		// The server the search chose must carry a latency of 0 or more.
		assertTrue(current.getLatency() >= 0);
		Location from = SpeedTestEngine.getInstance().getLocation();
		// All stored servers are sorted by distance from the engine's location; the chosen one
		// must be within the first PING_CLOSEST_SERVERS_COUNT, or all if fewer.
		List<ServerConfig> servers = SpeedTestDB.getAllServersIntoArray(new LatLon(LatLon.Source.GPS, from.getLatitude(), from.getLongitude()));
		Collections.sort(servers, ServerConfig.DISTANCE_ASCENDING_ORDER);
		assertTrue(servers.subList(0, Math.min(SpeedTestApplication.PING_CLOSEST_SERVERS_COUNT, servers.size())).stream()
				.anyMatch(server -> server.getServerId() == current.getServerId()));
	}
}
