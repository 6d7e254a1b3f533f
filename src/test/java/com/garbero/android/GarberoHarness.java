package com.garbero.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dranenor.speedtest.AppHarness;
import com.garbero.android.logic.Constants;
import com.garbero.collector.CollectorServer;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Points the library at the collector stand-in on 127.0.0.1 and gives each test a library that
 * has not started yet: its static state lives as long as the test runtime's class loader.
 */
public class GarberoHarness {
	public final CollectorServer collector;
	/** What reached the handler that stood before the library's: the platform's, on a device. */
	public final List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

	public GarberoHarness() throws Exception {
		collector = new CollectorServer();
		Constants.SERVER = collector.getAddress();
		Constants.USE_SSL = false;
		reset();
		setNetwork(true);
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.add(ex));
		// A device, not an emulator: it has an id and a software version.
		Context app = RuntimeEnvironment.getApplication();
		// As on a device, starting an activity that the manifest does not declare fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceSoftwareVersion("01");
	}

	/** A connected wifi network, named as a device names it, or none. */
	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (connected) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
	}

	static void reset() throws Exception {
		set("client", null);
		set("started", false);
		set("instrumentation", null);
		((List<?>) get("loginFinishedListeners")).clear();
		((List<?>) get("problemReportedListeners")).clear();
	}

	private static Object get(String name) throws Exception {
		Field f = Garbero.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = Garbero.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, in steps of 20 ms of its clock, until the condition holds. */
	public static void runUntil(BooleanSupplier condition, long timeoutMs) {
		AppHarness.runUntil(condition, timeoutMs);
	}

	/** Whether the active session has logged in and holds the collector's key. */
	public static boolean onlineSession() {
		return Garbero.getClient() != null && Garbero.getClient().getActiveSession() != null
				&& Garbero.getClient().getActiveSession().getSessionKey() != null
				&& !Garbero.getClient().getActiveSession().isOffline();
	}

	public void close() {
		collector.stop();
	}
}
