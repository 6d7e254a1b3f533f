/*
 * Static helpers around the Android package manager, activity manager and view tree: looking up an
 * installed app's label, icon and version, unregistering a receiver while ignoring failures,
 * building an intent that brings another package's running task forward, and collecting views of
 * one exact class. The private constructor keeps it from being instantiated, and each method works
 * only on its arguments.
 */
package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.garbero.android.common.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for package information, receivers, tasks and views.
 */
public final class System {
	private System() {
	}

	/**
	 * Returns null or empty input unchanged; for a package that is not installed the package name
	 * itself stands in for the label.
	 */
	public static String getApplicationName(Context context, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return packageName;
		}
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = manager.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// application is not installed
		}
		String name = (String) (info != null ? manager.getApplicationLabel(info) : packageName);
		return name;
	}

	/**
	 * Returns 0 for empty input or an uninstalled package, otherwise the icon resource id from its
	 * ApplicationInfo.
	 */
	public static int getApplicationIconId(Context context, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return 0;
		}
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = manager.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// application is not installed
			return 0;
		}
		return info.icon;
	}

	public static Version getApplicationVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// With no versionName the name becomes "v" plus the code, for example "v12".
			return new Version(packageInfo.versionCode, packageInfo.versionName != null ? packageInfo.versionName
					: "v" + Integer.toString(packageInfo.versionCode));
		} catch (final PackageManager.NameNotFoundException e) {
			// the package should not be uninstallable if started
		}
		// Reached only when looking up the caller's own package fails.
		return new Version(0, "(Unknown)");
	}

	public static void unregisterReceiverSafely(Context context, BroadcastReceiver br) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Context must not be null");
		}
		if (br == null) {
			throw new IllegalArgumentException(
					"Receiver must not be null");
		}
		// Any exception is swallowed, including the one the platform throws for a receiver that
		// was never registered, so calling this twice does not throw.
		try {
			context.unregisterReceiver(br);
		} catch (Exception ex) {
			// nothing to do;
		}
	}

	public static Intent createSwitchbackIntent(Context context, String packageName) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Context must not be null or empty");
		}
		if (packageName == null || packageName.length() == 0) {
			throw new IllegalArgumentException(
					"Package name must not be null or empty");
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
		// Only the five most recent tasks are scanned, and the first whose base activity belongs
		// to packageName wins.
		List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(5);
		if (rti == null) {
			return null;
		}
		ComponentName topActivity = null;
		for (ActivityManager.RunningTaskInfo t : rti) {
			if (t.baseActivity.getPackageName().equals(packageName)) {
				topActivity = t.topActivity;
				break;
			}
		}
        if (topActivity == null) {
            return null;
        }
        Intent i = new Intent();
        i.setComponent(topActivity);
        // REORDER_TO_FRONT brings that task's top activity forward instead of starting a new
        // instance; null is returned when no task matches.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return i;
	}

	/**
	 * Depth-first search; a leaf is added only when its class equals viewClass exactly, so
	 * subclasses do not match and ViewGroups themselves are never returned.
	 */
	public static List<View> findViewsByClass(View view, Class<?> viewClass) {
		if (view == null) {
			throw new IllegalArgumentException(
					"View must not be null");
		}
		if (viewClass == null) {
			throw new IllegalArgumentException("View class must not be null");
		}
		List<View> res = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				res.addAll(findViewsByClass(child, viewClass));
			}
		} else if (view.getClass().equals(viewClass)) {
			res.add(view);
		}
		return res;
	}
}
