package com.garbero.android.instrumentations;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garbero.android.Garbero;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The superclass for Garbero instrumentations.
 * <p>
 * It keeps track of the currently resumed activity and notifies registered listeners about changes. If the application
 * holds the {@code android.permission.GET_TASKS} permission, a watchdog thread is started which periodically checks
 * whether any of the application's activities or services is still running; once none is, the active session is ended
 * and the instrumentation finishes.
 * </p>
 */
public abstract class BaseInstrumentation extends Instrumentation {

	// Activity monitoring
	protected AtomicReference<Activity> currentActivity = new AtomicReference<Activity>();
	private List<OnActivityChangedListener> activityChangedListeners = new ArrayList<OnActivityChangedListener>();

	/**
	 * Milliseconds between watchdog checks.
	 */
	private static final int APPLICATION_CHECK_INTERVAL = 1500; // check application's running state every 1.5s

	private static final String TAG = BaseInstrumentation.class.getSimpleName();
	/**
	 * Set in onCreate from the manifest. Both stay false if the package lookup fails;
	 * isApplicationRunning then returns false and the watchdog ends the session at its first
	 * check.
	 */
	protected boolean appHasActivities, appHasServices;

	/**
	 * Checks whether the application this instrumentation is attached to is running.
	 * <p>
	 * This method is utilized in order to find out whether the monitored application has stopped execution.
	 * </p>
	 * 
	 * @return {@code true} if the application should be considered as currently running
	 */
	@SuppressWarnings("deprecation")
	boolean isApplicationRunning() {
		Log.v(TAG, "Checking whether application is running...");
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getTargetContext().getPackageName();
		// Check running activities first
		if (appHasActivities) {
			// The count doubles before each call, requesting 4, 8, 16... tasks; the loop repeats
			// only while the list comes back full, since more tasks may then exist.
			int tasksFetched, tasksToFetch = 2;
			do {
				tasksToFetch *= 2;
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(tasksToFetch);
				if (tasks == null) { // bail out if running activities cannot be listed
					break;
				}
				tasksFetched = tasks.size();
				for (ActivityManager.RunningTaskInfo runningTask : tasks) {
					ComponentName topActivity;
					// topActivity can be null; the base activity still identifies the task's
					// package. A task counts only if it has running activities.
					if (runningTask.topActivity != null) {
						topActivity = runningTask.topActivity;
					} else {
						topActivity = runningTask.baseActivity;
					}
					if (topActivity != null && topActivity.getPackageName().equals(packageName) && runningTask.numRunning > 0) {
						Log.d(TAG, "Activity " + topActivity.getClassName() + " found running.");
						return true;
					}
				}
			} while (tasksToFetch == tasksFetched);
		}
		// Check running services
		if (appHasServices) {
			// Same doubling as for tasks, requesting 8, 16, 32... services.
			int servicesFetched, servicesToFetch = 4;
			do {
				servicesToFetch *= 2;
				List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(servicesToFetch);
				if (services == null) { // bail out if running services cannot be listed
					break;
				}
				servicesFetched = services.size();
				for (ActivityManager.RunningServiceInfo runningService : services) {
					if (runningService.service != null
					// if this is not a system/persistent process check whether it's from this application and whether it's still running
					        && (runningService.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) == 0
					        && (runningService.flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) == 0
					        && runningService.service.getPackageName().equals(packageName)) {
						Log.d(TAG, "Service " + runningService.service.getClassName() + " found running.");
						return true;
					}
				}
			} while (servicesToFetch == servicesFetched);
		}
		return false; // no activities/services belonging to this package have been found running -> app is not running
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		Log.v(TAG, "Analyzing application's manifest...");
		// Detect whether the application declares any services/activities and whether we have permissions to access them
		String appPackageName = getTargetContext().getPackageName();
		PackageManager pm = getContext().getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(appPackageName,
			        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES); // retrieve application's activities and services
			appHasActivities = pi.activities != null && pi.activities.length > 0;
			appHasServices = pi.services != null && pi.services.length > 0;
			if (!appHasActivities && !appHasServices) {
				Log.w(TAG, "Application has neither activities nor services");
			} else {
				Log.d(TAG, "Application has" + (appHasActivities ? " activities" : "") + (appHasServices ? " services" : ""));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not find package info for application");
		}
		// Can we list activities?
		int getTasksPerm = pm.checkPermission(Manifest.permission.GET_TASKS, appPackageName);
		// start() runs onStart on a new thread. Without GET_TASKS no watchdog runs and the session
		// is never ended from here.
		if (getTasksPerm == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "GET_TASKS permission found - starting watchdog thread");
			start(); // delegate to onStart() to start the watchdog thread
		}
	}

	@Override
	public void onStart() {
		// This runs on the thread created by start(), so the name labels the watchdog, not the
		// caller.
		Thread.currentThread().setName("GarberoWatchdog");
		// Periodically check whether the application is running
		for (;;) {
			try {
				Thread.sleep(APPLICATION_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				// Interrupting does not stop the watchdog; the loop exits only once the
				// application is found not running.
				continue; // interruption while waiting to check for running application - ignore it
			}
			if (!isApplicationRunning()) {
				Log.i(TAG, "Instrumentation found application not running");
				// Notification removal and session end are skipped when no client exists; finish()
				// is called either way.
				Client client = Garbero.getClient();
				if (client != null) {
					client.getNotifier().removeStatusBarNotification();
					if (client.getActiveSession() != null) {
						client.getActiveSession().end();
					}
				}
				finish();
				break;
			}
		}
	}

	/**
	 * Shortcut for a call to {@code finish(0, new Bundle())}
	 * <p>
	 * See description of the method with the same name and parameters inherited from {@code Instrumentation} for further details.
	 * </p>
	 * 
	 * @see Instrumentation#finish(int, Bundle)
	 */
	public void finish() {
		finish(0, new Bundle());
	}

	@Override
	public void callActivityOnResume(Activity activity) {
		super.callActivityOnResume(activity);
		// getAndSet makes previous exactly the activity this resume replaced, even across threads.
		// Only resumes change it, so a paused activity stays current until another resumes.
		Activity previous = currentActivity.getAndSet(activity);
		Log.d(TAG, "Current activity changed from "
		        + (previous != null ? previous.getLocalClassName() : "<none>")
		        + " to "
		        + (activity != null ? activity.getLocalClassName() : "<none>"));
		dispatchOnActivityChanged(activity, previous);
	}

	/**
	 * A listener interface for receiving activity change notifications.
	 * <p>
	 * The activity which had just (t-1) been active and the currently active one (t-0)
	 * </p>
	 */
	public interface OnActivityChangedListener {
		public void onActivityChanged(Activity current, Activity previous);
	}

	/**
	 * Adds an activity changed listener for this instrumentation.
	 * 
	 * @param acl a non-null activity change listener
	 */
	public void addOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		activityChangedListeners.add(acl);
	}

	/**
	 * Removes a previously added activity change request listener.
	 * 
	 * @param acl a non-null listener which was previously added
	 * @return {@code true} if the listener has been removed successfully
	 */
	public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
		if (acl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return activityChangedListeners.remove(acl);
	}

	/**
	 * Dispatches a notification to all subscribed {@link OnActivityChangedListener}.
	 * 
	 * @param current the currently active activity ({@code null} allowed)
	 * @param previous the previously active activity ({@code null} allowed)
	 */
	void dispatchOnActivityChanged(Activity current, Activity previous) {
		// Listeners run synchronously on the resuming thread in registration order. Adding or
		// removing a listener from inside a callback makes the ArrayList iterator throw
		// ConcurrentModificationException.
		for (OnActivityChangedListener acl : activityChangedListeners) {
			acl.onActivityChanged(current, previous);
		}
	}

}
