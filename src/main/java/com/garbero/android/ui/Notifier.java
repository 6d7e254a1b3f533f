/*
 * Keeps one status bar notification for the client, along with the broadcast receivers behind its
 * actions. notificationId is -1 while nothing is shown. addStatusBarNotification posts the
 * notification under a random id and registers three receivers; removeStatusBarNotification
 * cancels it and unregisters them. setText and setAction act only between those two calls.
 * Clearing the notification reposts it, tapping it cancels the login and opens LoginActivity, and
 * the problem action makes the client report a problem.
 */
package com.garbero.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garbero.android.common.AppInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.Constants;
import com.garbero.android.util.Common;
import com.garbero.android.util.Log;
import com.garbero.android.util.Network;
import com.garbero.android.util.Screenshots;

import java.util.Random;

public final class Notifier
{
	private static final String TAG = Notifier.class.getSimpleName();

	/* Custom actions for the predefined notification actions. */
	private static final String CLEAR_ACTION = "com.garbero.android.NOTIFICATION_CLEARED";
	private static final String LOGIN_ACTION = "com.garbero.android.INTERRUPT_LOGIN";
	private static final String PROBLEM_ACTION = "com.garbero.android.PROBLEM_FROM_STATUSBAR";

	private Client client;
	private NotificationManager notificationManager;
	private Context context;
	private Notification notification;
	/**
	 * -1 means no notification is shown, and every show and hide check reads this field.
	 */
	private int notificationId = -1;

	AppInfo appInfo;

	public Notifier(Client client, Context context, AppInfo appInfo)
	{
		this.client = client;
		this.context = context;
		this.appInfo = appInfo;

		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * This is true only for a positive id, and it guards the repost after the user clears the
	 * notification.
	 */
	public boolean isUsed()
	{
		return this.notificationId > 0;
	}

	private void registerReceiver(BroadcastReceiver br, String action, String category)
	{
		IntentFilter ifilter = new IntentFilter(action);
		
		// Each broadcast built below carries the app's package name as its category, so the filter
		// needs that same category to match.
		ifilter.addCategory(category);
		// Only this app's own notification intents may reach these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.context.registerReceiver(br, ifilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.context.registerReceiver(br, ifilter);
	}

	public void addStatusBarNotification()
	{
		// Nothing happens while a notification is already shown, so repeated calls post once and
		// register the receivers once.
		if (this.notificationId < 0)
		{
			Log.i(TAG, "Adding status bar notification");

			// Create the actual notification.
			int appIconId = com.garbero.android.util.System.getApplicationIconId(this.context, this.context.getPackageName());
			
			// The app name is the ticker text. The content set just before posting uses the app
			// name as title, empty text, and the interrupt-login broadcast as the tap action.
			this.notification = new Notification(appIconId, this.appInfo.getName(), System.currentTimeMillis());
			// The clear broadcast fires when the user dismisses the notification.
			this.notification.deleteIntent = getOnClearAction(); // notification cleared handler

			String appPackage = this.client.getContext().getPackageName();
			
			// Register receivers.
			registerReceiver(this.notificationClearedReceiver, CLEAR_ACTION, appPackage);
			registerReceiver(this.statusBarLoginReceiver, LOGIN_ACTION, appPackage);
			registerReceiver(this.statusBarProblemReceiver, PROBLEM_ACTION, appPackage);

			// Configure and set the last notification info.
			this.notification.setLatestEventInfo(this.context, this.appInfo.getName(), "", getInterruptLoginAction());

			// Create and set a unique notification id.
			Random random = new Random();
			
			// The loop repeats because Math.abs(Integer.MIN_VALUE) is still -2147483648, which
			// would otherwise leave the id negative.
			while (this.notificationId < 0)
				this.notificationId = Math.abs(random.nextInt());

			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	public void removeStatusBarNotification()
	{
		if (this.notificationId >= 0)
		{
			Log.i(TAG, "Removing status bar notification");
			
			// The id is reset before the receivers are removed. The login receiver may already
			// have unregistered itself after a tap.
			this.notificationManager.cancel(this.notificationId); // remove notification
			this.notificationId = -1;

			// Unregister receivers.
			com.garbero.android.util.System.unregisterReceiverSafely(this.context, this.notificationClearedReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(this.context, this.statusBarLoginReceiver);
			com.garbero.android.util.System.unregisterReceiverSafely(this.context, this.statusBarProblemReceiver);
		}
	}

	public void setText(CharSequence text)
	{
		if (this.notificationId >= 0)
		{
			if (this.notification == null)
				throw new IllegalStateException("Notification not created");
			
			// The title becomes the full app name and the current tap action is kept. Posting
			// under the same id replaces the shown notification.
			this.notification.setLatestEventInfo(this.context, this.appInfo.getFullName(), text, this.notification.contentIntent);
			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	public void setAction(PendingIntent intent)
	{
		if (this.notificationId >= 0)
		{
			if (this.notification == null)
				throw new IllegalStateException("Notification not created");
			
			if (intent == null)
				throw new IllegalArgumentException("Intent must not be null");
			
			this.notification.contentIntent = intent;
			this.notificationManager.notify(this.notificationId, this.notification);
		}
	}

	public PendingIntent getOnClearAction()
	{
		Intent intent = new Intent(CLEAR_ACTION);
		
		intent.addCategory(this.client.getContext().getPackageName());

		// Request code 0 is shared, but each method uses a different action, which keeps these
		// PendingIntents apart.
		PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, 0);

		return pi;
	}

	public PendingIntent getInterruptLoginAction()
	{
		Intent intent = new Intent(LOGIN_ACTION);
		
		intent.addCategory(this.client.getContext().getPackageName());

		PendingIntent tapIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);

		return tapIntent;
	}

	public PendingIntent getNullAction()
	{
		// An intent with no action or category matches none of the receivers registered here.
		Intent intent = new Intent();
		
		PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, 0);

		return pi;
	}

	public PendingIntent getReportProblemAction()
	{
		Intent intent = new Intent(PROBLEM_ACTION);
		
		intent.addCategory(this.client.getContext().getPackageName());

		PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, 0);

		return pi;
	}

	public PendingIntent getUpdateAction(String url)
	{
		// This one opens the given url through an activity that handles VIEW, rather than sending
		// a broadcast.
		Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(url));
		
		PendingIntent pi = PendingIntent.getActivity(this.context, 0, intent, 0);

		return pi;
	}

	private final BroadcastReceiver statusBarLoginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver stops the running login and unregisters itself before opening the login
			// screen. Later taps are not received until the notification is removed and added
			// again.
			Notifier.this.client.cancelLogin();
			com.garbero.android.util.System.unregisterReceiverSafely(context, this);

			// The email and password come from the client's values stored under the preference
			// keys, defaulting to empty strings, and prefill the login form.
			String email = Notifier.this.client.uncacheValue(Constants.PREF_EMAIL, "");
			String password = Notifier.this.client.uncacheValue(Constants.PREF_PASSWORD, "");

			Intent loginIntent = LoginActivity.compose(context, email, password, Notifier.this.appInfo.getApiKey(),
					Notifier.this.appInfo.getVersion());

			context.startActivity(loginIntent);
		}
	};

	private final BroadcastReceiver statusBarProblemReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The timestamp is taken before the pause, so the report carries the time of the tap.
			double timestamp = Common.getCurrentTimestamp();

			if (Screenshots.isNativeScreenshotServiceRunning(context))
			{
				try
				{
					// When the native screenshot service is running, the receiving thread sleeps
					// 350 ms. An interruption just ends the wait early.
					Thread.sleep(350);
				}
				catch (InterruptedException e)
				{
					/* Ignore exception. */
				}
			}

			Notifier.this.client.reportProblem(timestamp, null);
		}
	};

	private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The same notification is reposted under the same id, so while in use it reappears
			// after being cleared.
			if (Notifier.this.isUsed())
				Notifier.this.notificationManager.notify(Notifier.this.notificationId, Notifier.this.notification);
		}
	};
}
