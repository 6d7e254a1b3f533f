/*
 * Robolectric tests for the speed-test engine: unit formatting, server preparation through
 * SpeedTestHandler against the AppHarness server, and the thread handling of DownloadTestTask.
 * Each test gets a fresh AppHarness in setUp and closes it in tearDown. A proxy delegate records
 * every callback into calls, and tests poll that list or their own callback lists with
 * AppHarness.runUntil until the asynchronous work has reported.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtest.AppHarness;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	private AppHarness app;
	/**
	 * Each entry is the method name, followed by a space and the first argument when there are
	 * arguments, so a lookup such as "speedTestFindingClosestServer 1" matches one call with its
	 * argument.
	 */
	private final List<String> calls = new ArrayList<String>();
	/** A delegate that records each call and its first argument, and answers false. */
	private final SpeedTestDelegate delegate = (SpeedTestDelegate) Proxy.newProxyInstance(
			SpeedTestDelegate.class.getClassLoader(), new Class<?>[] { SpeedTestDelegate.class },
			(proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : " " + args[0]));
				// A proxy must not answer null for a primitive boolean return, or the call fails
				// with a NullPointerException, so boolean methods get false and all others get
				// null.
				return method.getReturnType() == boolean.class ? false : null;
			});

	@Before
	public void setUp() throws Exception {
		app = new AppHarness();
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void speedTextPerUnit() {
		// The argument is bytes per second: 131072 × 8 / 1024 gives 1024 kbit/s, divided by 1024
		// again gives 1.00 Mbit/s, and 131072 / 1024 gives 128.0 kB/s, each unit with its own
		// number of decimals.
		assertEquals("1024", SpeedUnit.kbps.getSpeedText(131072));
		assertEquals("1.00", SpeedUnit.Mbps.getSpeedText(131072));
		assertEquals("128.0", SpeedUnit.kBps.getSpeedText(131072));
		assertEquals("kB/s", SpeedUnit.getSpeedUnit(2).toString());
		// Index 2 maps to kB/s, while index 7 is expected to yield kbps.
		assertEquals(SpeedUnit.kbps, SpeedUnit.getSpeedUnit(7));
	}

	@Test
	public void closestServersArePingedAndTheQuickestBecomesCurrent() {
		// The engine is a singleton, so this count outlives the test; the last line sets it back
		// to the application's value.
		SpeedTestEngine.getInstance().setPingClosestServersCount(2);
		SpeedTestHandler handler = new SpeedTestHandler(delegate);
		handler.prepareEngine();
		AppHarness.runUntil(() -> calls.contains("speedTestReady"), 30000);
		assertTrue(calls.contains("speedTestFindingClosestServer 1"));
		assertTrue(!calls.contains("speedTestFindingClosestServer 2"));
		String current = handler.getCurrentServer().getName();
		// The quickest ping decides, so either of the two pinged servers may become current.
		assertTrue(current.equals("New York, NY") || current.equals("Newark, NJ"));
		assertEquals(4, SpeedTestDB.countAllServers());
		assertTrue(handler.getPreperationSuccess());
		SpeedTestEngine.getInstance().setPingClosestServersCount(SpeedTestApplication.PING_CLOSEST_SERVERS_COUNT);
	}

	@Test
	public void unreachableServerReachesTheDelegateAsConfigError() {
		// With the harness server stopped, configuration retrieval fails; the delegate should get
		// speedTestError with CONFIG_RETRIEVAL, and the handler should end neither busy nor
		// prepared.
		app.server.stop();
		SpeedTestHandler handler = new SpeedTestHandler(delegate);
		handler.prepareEngine();
		AppHarness.runUntil(() -> calls.contains("speedTestError " + SpeedTestError.CONFIG_RETRIEVAL), 30000);
		assertTrue(!handler.isEngineBusy() && !handler.getPreperationSuccess());
	}

	@Test
	public void threadsAreSummedIntoOneReading() throws Exception {
		final List<TestParameters> done = new ArrayList<TestParameters>();
		new DownloadTestTask(new TestTaskCallbacks() {
			public void testProgress(TestParameters reading) {
			}

			public void testSuccess(TestParameters reading) {
				done.add(reading);
			}

			public void testFailed(SpeedTestType type, SpeedTestError error) {
			}
		}, 3).start(new URL(app.server.getBaseUrl() + "download"));
		AppHarness.runUntil(() -> !done.isEmpty(), 30000);
		TestParametersTransfer reading = (TestParametersTransfer) done.get(0);
		assertEquals(3 * DownloadTestTask.MAXSIZE, reading.getBytes());
		assertEquals(1f, reading.getProgress(), 0f);
		assertTrue(reading.getSpeed() > 0);
	}

	@Test
	public void failedThreadFailsTheTestWithItsError() throws Exception {
		final List<SpeedTestError> failed = new ArrayList<SpeedTestError>();
		new DownloadTestTask(new TestTaskCallbacks() {
			public void testProgress(TestParameters reading) {
			}

			public void testSuccess(TestParameters reading) {
			}

			public void testFailed(SpeedTestType type, SpeedTestError error) {
				failed.add(error);
			}
		}, 2).start(new URL(app.server.getBaseUrl() + "missing"));
		AppHarness.runUntil(() -> !failed.isEmpty(), 30000);
		assertEquals(SpeedTestError.TEST_RUN_IO, failed.get(0));
	}
}
