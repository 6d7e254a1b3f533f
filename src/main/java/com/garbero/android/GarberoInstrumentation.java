/*
 * Registers this instrumentation with Garbero when it is created, then starts the app component
 * that handles the com.garbero.android.LAUNCH action. Activities are searched before services, and
 * only components in this app's own package count. The current activity exposed here is what
 * Garbero's uncaught-exception handler finishes before it reports a crash.
 */
package com.garbero.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garbero.android.instrumentations.ScreenshotInstrumentation;

import java.util.List;

/**
 * Declared as an instrumentation in the manifest. On start it registers itself with Garbero and
 * launches the app's real entry point.
 */
public final class GarberoInstrumentation extends ScreenshotInstrumentation {

	private static final String TAG = GarberoInstrumentation.class.getSimpleName();


	/**
	 * The first matching activity in this package wins. If there is none, the first matching
	 * service is started. If there is neither, the method throws.
	 */
	public static void invokeOriginalEntryPoint(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		Intent i = new Intent("com.garbero.android.LAUNCH");
		List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : activities) {
			// Other apps may also handle the LAUNCH action, so components from other packages are
			// skipped.
			if (ri.activityInfo != null && ri.activityInfo.packageName.equals(packageName)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(context, ri.activityInfo.name));
				// The context here is not an Activity, so a new task is required to start an
				// activity from it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				com.garbero.android.util.Log.d(TAG, "Invoking original activity ("+ ri.activityInfo.name +")");
				context.startActivity(intent);
				return;
			}
		}

		List<ResolveInfo> services = pm.queryIntentServices(i, 0);
		for (ResolveInfo ri : services) {
			if (ri.serviceInfo != null && ri.serviceInfo.packageName.equals(packageName)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(context, ri.serviceInfo.name));
				com.garbero.android.util.Log.d(TAG, "Invoking original service ("+ ri.serviceInfo.name +")");
				context.startService(intent);
				return;
			}
		}

		throw new RuntimeException("Garbero could not find original entry point -- is the manifest file correct?");
	}

	/**
	 * This can return null. Garbero's crash handler checks for null before it finishes the
	 * activity.
	 */
	public Activity getCurrentActivity() {
		return currentActivity.get();
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		// Registered before launching so Garbero.init sees it and does not start the
		// instrumentation again.
		Garbero.instrumentation = this;
		invokeOriginalEntryPoint(getTargetContext());
	}

}
