package com.garbero.android;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Constants;

/**
 * Logging facade that forwards entries to Garbero and to
 * {@link android.util.Log}.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Verbose calls go through d, so v and d both report VERBOSE to Garbero and print at debug
	 * priority.
	 */
	public static void v(String tag, String msg, Throwable tr) {
		d(tag, msg, tr);
	}

	public static void v(String tag, String msg) {
		d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		// Garbero gets the entry before logcat. The throwable becomes the debug info instead of
		// the current stack.
		log(Garbero.VERBOSE, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.d(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		log(Garbero.VERBOSE, tag, msg);
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		log(Garbero.INFO, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.i(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		log(Garbero.INFO, tag, msg);
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		log(Garbero.WARNING, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.w(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		log(Garbero.WARNING, tag, msg);
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Garbero.ERROR, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.e(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		log(Garbero.ERROR, tag, msg);
		android.util.Log.e(tag, msg);
	}
	
	/**
	 * Reported as FATAL but printed at error priority.
	 */
	public static void wtf(String tag, String msg, Throwable tr) {
		log(Garbero.FATAL, tag, msg, DebugInfo.fromThrowable(tr));
		try {
			android.util.Log.e(tag, msg, tr);
		} catch (NoSuchMethodError nsme) {
		}
	}

	public static void wtf(String tag, String msg) {
		log(Garbero.FATAL, tag, msg);
		try {
			android.util.Log.e(tag, msg);
		} catch (NoSuchMethodError nsme) {
		}
	}

	/**
	 * Skipped when the raw config disables Garbero. An IllegalStateException from Garbero.log is
	 * swallowed so it never reaches the caller. A true result only means the entry was forwarded,
	 * since Garbero.log ignores entries before init.
	 */
	private static boolean log(String level, String tag, String msg) {
		if (Constants.Config.GARBERO_DISABLED) {
			return false;
		} else {
			boolean result = false;
			try {
				Garbero.log(level, tag, msg);
				result = true;
			} catch (IllegalStateException e) {
			}
			return result;
		}
	}

	private static boolean log(String level, String tag, String msg, DebugInfo debugInfo) {
		if (Constants.Config.GARBERO_DISABLED) {
			return false;
		} else {
			boolean result = false;
			try {
				Garbero.log(level, tag, msg, debugInfo);
				result = true;
			} catch (IllegalStateException e) {
			}
			return result;
		}
	}

}
