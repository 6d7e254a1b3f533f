package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GarberoRulesTest {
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
	public void treePathsAndJson() throws Exception {
		Tree tree = new Tree();
		tree.setValue("a/b", 1);
		tree.setValue("a/c", "x\"y");
		tree.setValue("a/b", 2);
		assertEquals(2, tree.getValue("a/b"));
		assertNull(tree.getValue("a"));
		assertNull(tree.getValue("a/missing"));
		try {
			tree.setValue("a", 3);
			throw new AssertionError("a branch was overwritten");
		} catch (IllegalArgumentException expected) {
		}
		JSONObject json = new JSONObject(tree.toJSON());
		assertEquals("x\"y", json.getJSONObject("a").getString("c"));
		Map<String, Object> flat = Tree.fromJSON(tree.toJSON()).toFlat();
		assertEquals(2, flat.get("a/b"));
		assertEquals(2, flat.size());

		// Backslashes and control characters survive JSON; primitive arrays become JSON arrays.
		tree.setValue("a/c", "C:\\dir\tx\u0001");
		tree.setValue("a/d", new int[] { 1, 2 });
		json = new JSONObject(tree.toJSON());
		assertEquals("C:\\dir\tx\u0001", json.getJSONObject("a").getString("c"));
		assertEquals(2, json.getJSONObject("a").getJSONArray("d").getInt(1));
	}

	/**
	 * Multi-byte text split between reads stays whole; a failed copy is reported, not cut short;
	 * a 32-bit screen counts its colours without overflow.
	 */
	@Test
	public void filesReadWholeTextAndReportFailedReads() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 255; i++) {
			text.append('a');
		}
		text.append("\u00e9\u00e9");
		byte[] bytes = text.toString().getBytes();
		assertEquals(new String(bytes), com.garbero.android.util.Files.readAll(new java.io.ByteArrayInputStream(bytes)));
		java.io.InputStream failing = new java.io.InputStream() {
			private int left = 300;

			@Override
			public int read() throws java.io.IOException {
				if (left-- <= 0) {
					throw new java.io.IOException("gone");
				}
				return 'a';
			}
		};
		assertNull(com.garbero.android.util.Files.readAllBytes(failing));
		assertEquals(4294967296L, com.garbero.android.util.Device.getScreenCondition(context).getValue("colors"));
	}

	@Test
	public void configurationFiltersLogsBelowItsLevel() {
		assertTrue(Configuration.isLevelAtLeast("ERROR", "WARNING"));
		assertFalse(Configuration.isLevelAtLeast("VERBOSE", "WARNING"));
		Tree filter = Tree.fromJSON("{\"screen\": true, \"power\": false, \"bogus\": true}");
		Configuration conf = new Configuration(true, "WARNING", filter);
		assertEquals(1, conf.getConditionFilter().size());
		assertTrue(conf.getConditionFilter().contains(Configuration.Filter.Screen));
		Garbero.init(context);
		Tree info = new Tree();
		info.setValue("level", "INFO");
		assertNull(conf.filterMessage("LOG", info));
		Tree error = new Tree();
		error.setValue("level", "ERROR");
		assertEquals(error, conf.filterMessage("LOG", error));
		assertEquals(info, conf.filterMessage("ISSUE", info));
		assertTrue(Configuration.getDefault(context).getConditionFilter().contains(Configuration.Filter.Network));
	}

	@Test
	public void storageClosesPacketsAndMovesThemWithANewKey() {
		Garbero.init(context);
		Storage storage = Garbero.getClient().getActiveSession().getStorage();
		assertNull(storage.storeMessage("{\"n\": 1}"));
		File packet = storage.nextPacket();
		assertTrue(packet.getName().startsWith("messages"));
		assertNull(storage.nextPacket());
		storage.changeSessionKey("renamed-key");
		File moved = new File(new File(context.getFilesDir(), "garbero_sessions/renamed-key"), packet.getName());
		assertTrue(moved.exists());
		boolean found = false;
		for (File f : storage.getPackets()) {
			found |= f.getName().equals(packet.getName()) && f.getParentFile().getName().equals("renamed-key");
		}
		assertTrue(found);

		// An open packet follows a new key; a full-size message starts a packet when none is open.
		assertNull(storage.storeMessage("{\"n\": 2}"));
		storage.changeSessionKey("second-key");
		assertTrue(storage.nextPacket().exists());
		char[] big = new char[409600];
		java.util.Arrays.fill(big, 'x');
		assertNull(storage.storeMessage(new String(big)));
		assertEquals(409602, storage.nextPacket().length());

		// Without a directory to open a packet in, the message is dropped.
		File dir = new File(context.getFilesDir(), "garbero_sessions/second-key");
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		assertNull(storage.storeMessage("{\"n\": 3}"));
	}

	@Test
	public void bootstrapSurvivesAParcel() {
		Bootstrap bs = new Bootstrap(Bootstrap.DONT_LOG, new Version(20200, "2.2.0"), "http://www.example.com/a.apk", "notes");
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(bs, 0);
		parcel.setDataPosition(0);
		Bootstrap back = parcel.readParcelable(Bootstrap.class.getClassLoader());
		assertEquals(Bootstrap.DONT_LOG, back.getPermissions());
		assertEquals(20200, back.getCurrentVersion().getNumber());
		assertEquals("http://www.example.com/a.apk", back.getUpdateLink());
		parcel.recycle();

		parcel = Parcel.obtain();
		parcel.writeParcelable(new Bootstrap(Bootstrap.FULL), 0);
		parcel.setDataPosition(0);
		back = parcel.readParcelable(Bootstrap.class.getClassLoader());
		assertFalse(back.hasUpdate());
		assertNull(back.getCurrentVersion());
	}

	/** Starts a session with the key and runs until the login's toast shows; returns its text. */
	private String loginToast(String password, String key, String expected) throws Exception {
		GarberoHarness.reset();
		ShadowToast.reset();
		Garbero.setCredentials(context, "tester@example.com", password);
		Garbero.startNewSessionNow(context, key);
		GarberoHarness.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 30000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachLoginStatus() throws Exception {
		loginToast("secret", "SPEEDTEST-BETA-KEY", "A new version of this application is available.");
		assertTrue(GarberoHarness.onlineSession());
		loginToast("wrong", "SPEEDTEST-BETA-KEY", "Wrong e-mail or password.");
		loginToast("secret", "UNKNOWN-KEY", "This application is not registered for beta testing.");
		loginToast("secret", "OUTDATED-KEY", "This version can no longer send logs. An update is on its way.");
		loginToast("secret", "RETIRED-KEY", "This version can no longer run. Please update it.");
		assertFalse(Garbero.getClient().getActiveSession().canRun());
		harness.collector.stop();
		final List<Boolean> finished = new ArrayList<Boolean>();
		GarberoHarness.reset();
		Garbero.addOnLoginFinishedListener(success -> finished.add(success));
		Garbero.startNewSessionNow(context, "NO-UPDATE-KEY");
		GarberoHarness.runUntil(() -> !finished.isEmpty(), 30000);
		assertTrue(Garbero.getClient().getActiveSession().isOffline());
	}

	@Test
	public void cleanerRemovesCompletedSessionFolders() throws Exception {
		File done = new File(context.getFilesDir(), "garbero_sessions/finished-session");
		assertTrue(done.mkdirs());
		assertTrue(new File(done, "session_info").createNewFile());
		Garbero.setCredentials(context, "tester@example.com", "secret");
		Garbero.startNewSessionNow(context, "SPEEDTEST-BETA-KEY");
		GarberoHarness.runUntil(() -> !done.exists(), 30000);
	}
}
