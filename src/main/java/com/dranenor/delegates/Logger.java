/*
 * Declares the sink that app and engine log lines go through, with verbose, warning and error
 * levels, the last also taking a throwable; AndroidLogger forwards each call to android.util.Log.
 */
package com.dranenor.delegates;

/**
 * Where the app and the engine write their log lines.
 */
public interface Logger {
	void v(String tag, String message);

	void w(String tag, String message);

	void e(String tag, String message);

	void e(String tag, String message, Throwable tr);

	/** Writes to the Android log. */
	public static class AndroidLogger implements Logger {
		@Override
		public void v(String tag, String message) {
			// String.valueOf turns a null message into the text "null" before it reaches Log.
			android.util.Log.v(tag, String.valueOf(message));
		}

		@Override
		public void w(String tag, String message) {
			android.util.Log.w(tag, String.valueOf(message));
		}

		@Override
		public void e(String tag, String message) {
			android.util.Log.e(tag, String.valueOf(message));
		}

		@Override
		public void e(String tag, String message, Throwable tr) {
			android.util.Log.e(tag, String.valueOf(message), tr);
		}
	}
}
