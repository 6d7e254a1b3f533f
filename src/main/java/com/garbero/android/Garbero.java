package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Version;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.Constants;
import com.garbero.android.util.Common;
import com.garbero.android.util.Device;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Static entry point whose state lives in static fields; the private constructor blocks instances.
 * Only init assigns the client, and only while it is still null.
 */
public final class Garbero {

	private static final String TAG = Garbero.class.getSimpleName();

	private static final String STATIC_CONFIG_FILE = "garbero";

	private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

	private static Client client;

	/**
	 * Package-private so GarberoInstrumentation.onCreate can set it; stays null until that
	 * instrumentation has run.
	 */
	static GarberoInstrumentation instrumentation;

	/**
	 * Plain ArrayLists with no locking. Dispatch iterates them on the main thread, so a listener
	 * that adds or removes listeners inside its callback triggers ConcurrentModificationException.
	 */
	private static List<OnLoginFinishedListener> loginFinishedListeners = new ArrayList<OnLoginFinishedListener>();

	private static List<OnProblemReportedListener> problemReportedListeners = new ArrayList<OnProblemReportedListener>();

	/**
	 * Set only after a successful startNewSession or startNewSessionNow and never cleared here,
	 * not even by end(). A second start in the same process therefore always returns false.
	 */
	private static boolean started = false;

	private static Thread.UncaughtExceptionHandler previousExceptionHandler;

	// ---Enums---//

	public enum Mode {
		QA, Silent, Market
	}

	// ---Constants---//

	public static final String LOG = "LOG";

	public static final String VERBOSE = "VERBOSE";

	public static final String INFO = "INFO";

	public static final String WARNING = "WARNING";

	public static final String ERROR = "ERROR";

	public static final String ASSERT = "ASSERT";

	public static final String FATAL = "FATAL";

	public static final String CRASH = "CRASH";

	public static final String ISSUE = "ISSUE";

	public static final String CONDITION = "CONDITION";

	public static final String PROBLEM = "PROBLEM";

	// ====Getters====//

	/**
	 * <p>
	 * Returns the Garbero client. This will be not <code>null</code> once
	 * Garbero has been initialized
	 * </p>
	 */
	public static Client getClient() {
		return client;
	}

	public static GarberoInstrumentation getInstrumentation() {
		return instrumentation;
	}

	// ------------------------------------------------------

	private static void setMode(Mode mode) {
		// Market leaves the Config flags as they were, either the defaults or the values read from
		// the raw resource.
		switch (mode) {
		case QA:
			Constants.Config.ANONYMOUS_MODE = false;
			Constants.Config.ALLOW_FEEDBACK = true;
			Constants.Config.IGNORE_UPDATES = false;
			break;
		case Silent:
			Constants.Config.ANONYMOUS_MODE = true;
			Constants.Config.ALLOW_FEEDBACK = false;
			Constants.Config.IGNORE_UPDATES = true;
			break;
		case Market:
			Log.w(TAG, "Market mode is not yet implemented");
			break;
		}
	}

	/**
	 * Reads res/raw/garbero as a Java properties file into Constants.Config. Runs on every init
	 * call until a client exists, so a disabled config is re-read each time.
	 */
	private static void loadConfigurationConstants(Context context) {
		com.garbero.android.util.Log.d(TAG, "Loading configuration");
		int configResId = context.getResources().getIdentifier(
				STATIC_CONFIG_FILE, "raw", context.getPackageName());
		// getIdentifier returns 0 when the resource is absent; then every Config value keeps its
		// current value.
		if (configResId > 0) {
			com.garbero.android.util.Log.d(TAG, "Reading configuration from raw resources using res id = " + configResId);
			try {
				InputStream is = context.getResources().openRawResource(configResId);
				try {
					Properties props = new Properties();
					props.load(is);

					com.garbero.android.util.Log.d(TAG, "Properties read: " + props);

					// The mode is applied first so the three flag keys below can override it,
					// defaulting to whatever the mode just set. For example, MODE=Silent with
					// ALLOW_FEEDBACK=true gives anonymous true, feedback true and ignore updates
					// true. valueOf is case-sensitive and throws IllegalArgumentException for an
					// unknown name, which the IOException handler does not catch.
					String mode = props.getProperty("MODE", "QA");
					Mode configuredMode = Mode.valueOf(mode);
					setMode(configuredMode);

					// This key and the other two without a mode-derived default fall back to false
					// whenever the file exists, regardless of earlier values.
					Constants.Config.GARBERO_DISABLED = Boolean.parseBoolean(props.getProperty(
							"GARBERO_DISABLED", "false"));
					Constants.Config.ANDROID_RESOURCES = Boolean.parseBoolean(props.getProperty(
							"ANDROID_RESOURCES", "false"));
					Constants.Config.ANONYMOUS_MODE = Boolean.parseBoolean(props.getProperty(
							"ANONYMOUS_MODE", Boolean.toString(Constants.Config.ANONYMOUS_MODE)));
					Constants.Config.ALLOW_FEEDBACK = Boolean.parseBoolean(props.getProperty(
							"ALLOW_FEEDBACK", Boolean.toString(Constants.Config.ALLOW_FEEDBACK)));
					Constants.Config.IGNORE_UPDATES = Boolean.parseBoolean(props.getProperty(
							"IGNORE_UPDATES", Boolean.toString(Constants.Config.IGNORE_UPDATES)));
					Constants.Config.CLIENT_LOGGING = Boolean.parseBoolean(props.getProperty(
							"CLIENT_LOGGING", "false"));
				} finally {
					is.close();
				}
			} catch (IOException e) {
				com.garbero.android.util.Log.d(TAG, "Exception while reading configuration." + e, e);
			}
		} else {
			com.garbero.android.util.Log.d(TAG, "Cannot read properties from raw resources: " + configResId);
		}
		com.garbero.android.util.Log.d(TAG, "Loaded configuration");
	}

	private Garbero() {
	}

	/**
	 * True only when the manifest declares an instrumentation whose class name is exactly
	 * GarberoInstrumentation; a failed package lookup counts as not declared.
	 */
	static boolean checkInstrumentation(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			if (pi.instrumentation != null) {
				for (InstrumentationInfo ii : pi.instrumentation) {
					if (ii.name.equals(GarberoInstrumentation.class.getName())) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	// ==== Initialization ====//
	public static boolean init(Context context) {
		// Idempotent: once the client exists, the config is not reloaded and the handler is not
		// installed twice.
		if (client != null) {
			return true;
		} else {
			loadConfigurationConstants(context);
			if (Constants.Config.GARBERO_DISABLED) {
				return false;
			} else {
				// The null check avoids restarting the instrumentation when its onCreate has
				// already registered itself.
				if (instrumentation == null && checkInstrumentation(context)) {
					ComponentName cn = new ComponentName(context, GarberoInstrumentation.class);
					context.startInstrumentation(cn, null, null);
				}
				// The client gets the application context so it does not keep an Activity alive.
				Context appContext = context instanceof Application ? context : context
						.getApplicationContext();
				client = new Client(appContext);
				// The previous handler is saved before being replaced, so crashes are still passed
				// on after being reported.
				previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
				return true;
			}
		}
	}

	public static void setCredentials(Context context, String email, String password) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (email == null || email.length() == 0) {
			throw new IllegalArgumentException("Email must not be null or empty");
		}
		// Stored in the private preferences file of the same name. Only the email is required, so
		// the password may be null. commit writes synchronously.
		SharedPreferences.Editor edit = context.getSharedPreferences(STATIC_CONFIG_FILE, Context.MODE_PRIVATE).edit();
		edit.putString(Constants.PREF_EMAIL, email);
		edit.putString(Constants.PREF_PASSWORD, password);
		edit.commit();
	}

	// ==== Session control functions ====//

	/**
	 * <p>
	 * Initializes Garbero and schedules the login asynchronously.
	 * </p>
	 * <p>
	 * This function will do nothing if Garbero cannot be initialized or if
	 * the session is already in progress
	 * </p>
	 * 
	 * @param apiKey
	 *            Garbero api key
	 * @return success. It is considered a failure when Garbero cannot be
	 *         initialized or if the session is already in progress
	 */
	public static boolean startNewSession(Context context, String apiKey) {
		return startNewSession(context, apiKey, null);
	}

	/**
	 * <p>
	 * Initializes Garbero and schedules the login asynchronously.
	 * </p>
	 * <p>
	 * This function will do nothing if Garbero cannot be initialized or if
	 * the session is already in progress
	 * </p>
	 * 
	 * @param context
	 * @param apiKeyResId
	 *            id of String resource containing Garbero api key
	 * @return success. It is considered a failure when Garbero cannot be
	 *         initialized or if the session is already in progress
	 */
	public static boolean startNewSession(Context context, int apiKeyResId) {
		return startNewSession(context, apiKeyResId, null);
	}

	/**
	 * <p>
	 * Initializes Garbero and schedules the login asynchronously.
	 * </p>
	 * <p>
	 * <code>mode</code> parameter allows you to override operating mode.
	 * </p>
	 * <p>
	 * This function will do nothing if Garbero cannot be initialized or if
	 * the session is already in progress
	 * </p>
	 * 
	 * @param apiKey
	 *            Garbero api key
	 * @param mode
	 *            application mode (optional, see {@link Mode})
	 * @return success. It is considered a failure when Garbero cannot be
	 *         initialized or if the session is already in progress
	 */
	public static boolean startNewSession(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (started) {
			return false;
		}
		if (!init(context)) {
			return false;
		} else {
			// The override is applied after init has loaded the raw resource, so it replaces the
			// flags from the file. For example, a file with ANONYMOUS_MODE=false plus mode Silent
			// ends with anonymous mode on.
			if (mode != null) {
				setMode(mode);
			}
			Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);
			client.scheduleLogin(apiKey, appVersion, Constants.LOGIN_DELAY);
			// Set only on success, so a call whose init failed can be retried.
			started = true;
			return true;
		}
	}

	/**
	 * <p>
	 * Initializes Garbero and schedules the login asynchronously.
	 * </p>
	 * <p>
	 * <code>mode</code> parameter allows you to override operating mode.
	 * </p>
	 * <p>
	 * This function will do nothing if Garbero cannot be initialized or if
	 * the session is already in progress
	 * </p>
	 * 
	 * @param context
	 * @param apiKeyResId
	 *            id of String resource containing Garbero api key
	 * @param mode
	 *            application mode (optional, see {@link Mode})
	 * @return success. It is considered a failure when Garbero cannot be
	 *         initialized or if the session is already in progress
	 */
	public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// getString throws Resources.NotFoundException for an unknown id.
		return startNewSession(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * Like {@link #startNewSession(Context, String)}, but logs in immediately.
	 */
	public static boolean startNewSessionNow(Context context, String apiKey) {
		return startNewSessionNow(context, apiKey, null);
	}

	/**
	 * Like {@link #startNewSession(Context, String, Mode)}, but logs in
	 * immediately.
	 */
	public static boolean startNewSessionNow(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (started) {
			return false;
		}
		if (!init(context)) {
			return false;
		} else {
			if (mode != null) {
				setMode(mode);
			}
			Version version = com.garbero.android.util.System.getApplicationVersion(context);
			// Unlike startNewSession, this logs in directly instead of scheduling the login.
			client.login(apiKey, version);
			started = true;
			return true;
		}
	}

	/**
	 * Like {@link #startNewSession(Context, int)}, but logs in immediately.
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId) {
		return startNewSessionNow(context, apiKeyResId, null);
	}

	/**
	 * Like {@link #startNewSession(Context, int, Mode)}, but logs in
	 * immediately.
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		return startNewSessionNow(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * <p>
	 * Ends current Garbero session: schedules the end of the active session
	 * and removes the status bar notification.
	 * </p>
	 * 
	 * @throws IllegalStateException
	 *             if the session has not been started
	 */
	public static void end() {
		// Because started is never reset, end() passes this check on every later call. Each call
		// schedules an end only while a session is active.
		if (!started) {
			throw new IllegalStateException("garbero session not started");
		}

		if (client != null) {
			if (client.getActiveSession() != null) {
				client.getActiveSession().scheduleEnd();
			}
			client.getNotifier().removeStatusBarNotification();
		}
	}

	/**
	 * <p>
	 * Allows to add OnLoginFinishedListener. This listener will be called after
	 * Garbero login has been finished. There may be plurality of such
	 * listeners; there will be called in the order of addition.
	 * </p>
	 * <p>
	 * Listeners are called in the main thread
	 * </p>
	 * 
	 * @param lfl
	 *            listener to add
	 */
	public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		loginFinishedListeners.add(lfl);
	}

	/**
	 * <p>
	 * Removes OnLoginFinishedListener. Hint: equals is not redefined in
	 * {@link OnLoginFinishedListener}. Removal is done by identity.
	 * </p>
	 * 
	 * @param lfl
	 *            listener to remove
	 * @return <code>true</code> if this listener has been registered
	 */
	public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		// Uses equals, which the listener types do not override, so matching is by identity. Only
		// the first occurrence is removed, so a listener added twice is called twice and needs two
		// removals.
		return loginFinishedListeners.remove(lfl);
	}

	// ===Callbacks===//

	/**
	 * This function dispatches Login finished event to all registered listeners
	 * 
	 * @param success
	 *            login success
	 */
	public static void dispatchLoginFinish(final boolean success) {
		// Posting to the main looper lets any thread call this; listeners always run on the main
		// thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				for (OnLoginFinishedListener lfl : loginFinishedListeners) {
					lfl.onLoginFinished(success);
				}
			}
		});
	}

	/**
	 * <p>
	 * Allows to add OnProblemReportedListener. There may be plurality of such
	 * listeners; there will be called in the order of addition.
	 * </p>
	 * <p>
	 * Listeners are called in the main thread
	 * </p>
	 * 
	 * @param prl
	 *            listener to add
	 */
	public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		problemReportedListeners.add(prl);
	}

	/**
	 * <p>
	 * Removes OnProblemReportedListener. Hint: equals is not redefined in
	 * {@link OnProblemReportedListener}. Removal is done by identity.
	 * </p>
	 * 
	 * @param prl
	 *            listener to remove
	 * @return <code>true</code> if this listener has been registered
	 */
	public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return problemReportedListeners.remove(prl);
	}

	/**
	 * This function dispatches Problem Report event to all registered listeners
	 * 
	 * @param message
	 *            message passed to the listeners
	 */
	public static void dispatchProblemReport(final String message) {
		// Same main-thread posting as dispatchLoginFinish.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				for (OnProblemReportedListener prl : problemReportedListeners) {
					prl.onProblemReported(message);
				}
			}
		});
	}

	// ---LOGS----

	/**
	 * <p>
	 * Instructs Garbero to add a log entry. The debug info is taken from the
	 * current stack trace, skipping Garbero's own frames.
	 * </p>
	 * 
	 * @param level
	 *            log level, one of the predefined level constants
	 * @param tag
	 *            log tag
	 * @param message
	 *            message to log
	 */
	public static void log(String level, String tag, String message) {
		List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
		for (StackTraceElement ste : new Throwable().getStackTrace()) {
			stacktrace.add(ste);
		}
		// Drops the leading frames from this package and its subpackages so the debug info points
		// at the caller. For example, app code -> Log.d -> Log.log -> Garbero.log leaves the app
		// frame first. If every frame belongs to this package, the array is empty.
		while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
			stacktrace.remove(0);
		}
		final StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
		log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
	}

	/**
	 * Instructs Garbero to add a log entry
	 * 
	 * @param level
	 *            log level, one of the predefined level constants
	 * @param tag
	 *            log tag
	 * @param message
	 *            message to log
	 */
	public static void log(String level, String tag, String message, DebugInfo debugInfo) {
		// Entries are dropped silently until init has created the client.
		if (client != null) {
			client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
		}
	}

	/**
	 * Reports a problem at the current timestamp.
	 */
	public static void problem() {
		if (client != null) {
			// Reported with no message.
			client.reportProblem(Common.getCurrentTimestamp(), null);
		}
	}

	// ================//
	// ---INNER CLASS--//
	// ================//

	private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		/**
		 * Installed by init as the default handler. Order matters: the current activity is
		 * finished and the crash reported before delegating, because the previous handler normally
		 * ends the process. Finishing the instrumentation happens only if that handler returns.
		 */
		public void uncaughtException(Thread thread, Throwable ex) {
			boolean isAssert = (ex instanceof AssertionError);
			String message;
			// Assertion errors are reported with their bare message; others get the class name,
			// e.g. "java.lang.IllegalStateException -> boom".
			if (isAssert) {
				message = ex.getMessage();
			} else {
				message = ex.getClass().getName() + " -> " + ex.getMessage();
			}
			android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
			ex.printStackTrace();

			if (getInstrumentation() != null) {
				Activity activity = getInstrumentation().getCurrentActivity();
				if (activity != null) {
					activity.finish();
					// overridePendingTransition exists from API level 5, so older devices skip it;
					// 0, 0 suppresses the closing animation.
					if (Device.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
						activity.overridePendingTransition(0, 0);
					}
				}
			}

			if (client != null) {
				client.reportCrash(ex, message);
			}
			// Always delegates, so the app's or platform's own crash handling still runs.
			previousExceptionHandler.uncaughtException(thread, ex);
			if (getInstrumentation() != null) {
				getInstrumentation().finish();
			}
		}
	}

	// ================//
	// ---INTERFACES---//
	// ================//

	/**
	 * Listener which gets called when login is finished
	 */
	public static interface OnLoginFinishedListener {
		/**
		 * called when login process is finished
		 * 
		 * @param success
		 *            indicates if operation succeeded
		 */
		void onLoginFinished(boolean success);
	}

	/**
	 * Listener which gets called whenever a problem report is dispatched
	 */
	public static interface OnProblemReportedListener {
		/**
		 * called when a problem report is dispatched
		 * 
		 * @param message
		 *            message of the report
		 */
		void onProblemReported(String message);
	}
}
