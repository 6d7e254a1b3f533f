package com.dranenor.speedtestengine;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The settings store: named values kept across starts. The forms without a context use the one
 * SpeedTestEngine.init gave.
 */
public class SettingsDb {
	private static final String PREFS_NAME = "SpeedTestSettings";

	/** Where the config, the server list and posted results are fetched from. */
	public static final String SETTING_SERVER_URL = "ServerUrl";
	public static final String DEFAULT_SERVER_URL = "http://speedtest.example.com/speedtest/";

	private static Context sContext = null;

	static void setContext(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static SharedPreferences prefs(Context context) {
		return (context != null ? context : sContext).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getSettingInt(Context context, String name, int defaultValue) {
		return prefs(context).getInt(name, defaultValue);
	}

	public static int getSettingInt(String name, int defaultValue) {
		return getSettingInt(null, name, defaultValue);
	}

	public static void setSettingInt(Context context, String name, int value) {
		prefs(context).edit().putInt(name, value).commit();
	}

	public static long getSettingLong(Context context, String name, long defaultValue) {
		return prefs(context).getLong(name, defaultValue);
	}

	public static void setSettingLong(Context context, String name, long value) {
		prefs(context).edit().putLong(name, value).commit();
	}

	public static boolean getSettingBoolean(Context context, String name, boolean defaultValue) {
		return prefs(context).getBoolean(name, defaultValue);
	}

	public static void setSettingBoolean(Context context, String name, boolean value) {
		prefs(context).edit().putBoolean(name, value).commit();
	}

	public static String getSettingString(Context context, String name, String defaultValue) {
		return prefs(context).getString(name, defaultValue);
	}

	public static void setSettingString(Context context, String name, String value) {
		prefs(context).edit().putString(name, value).commit();
	}

	/**
	 * The first address of this device that is not a loopback one, IPv4 only when useIPv4 is
	 * set; "unknown" when there is none.
	 */
	public static String getLocalAddressText(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (!useIPv4 || addr instanceof Inet4Address)) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			// no interfaces to read
		}
		return "unknown";
	}
}
