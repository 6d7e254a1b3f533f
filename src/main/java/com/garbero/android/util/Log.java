/*
 * Each method passes its tag, message and any throwable unchanged to the android.util.Log method
 * of the same level, but only inside a check of Constants.Config.CLIENT_LOGGING. When the flag is
 * false every call returns without writing. The class keeps no state, so calls need no order.
 */
package com.garbero.android.util;

import com.garbero.android.logic.Constants;

/**
 * The library's own logging. Lines reach LogCat only while Constants.Config.CLIENT_LOGGING is on.
 */
public final class Log {

	/**
	 * Private and empty so that no instance is ever made.
	 */
	private Log() {
	}

	public static void v(String tag, String msg) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (Constants.Config.CLIENT_LOGGING) {
			android.util.Log.e(tag, msg);
		}
	}
}
