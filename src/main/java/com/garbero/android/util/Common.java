package com.garbero.android.util;

import java.util.Date;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public final class Common {

	private Common() {
	}

	/**
	 * Picks first non-<tt>null</tt> value from <tt>args</tt>.
	 *
	 * @param args args to be picked from
	 * @return picked value
	 */
	public static <T> T pick(T... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				return args[i];
			}
		}
		return null;
	}

	/**
	 * Returns name part (i.e. <tt>"foo"</tt>) of given email address
	 * (i.e. <tt>"foo@bar.com"</tt>).
	 *
	 * @param email email to extract username from, must not be <tt>null</tt>
	 * @return username extracted
	 */
	public static String getNameFromEmail(String email) {
		if (email == null || email.length() == 0)
			throw new IllegalArgumentException("Email must not be null or empty");
		int pos = email.indexOf('@');
		if (pos < 0)
			throw new IllegalArgumentException("Invalid email address");
		return email.substring(0, pos);
	}

	/**
	 * Returns index of given object in collection.
	 * This method implements the same behaviour as
	 * {@link java.util.List#indexOf(Object)} but it works for arrays too.
	 *
	 * @param c    collection to find object in
	 * @param item object to find
	 * @return index of given object if found; -1 if collection does not
	 * contain given objects
	 */
	public static int indexOf(Object[] c, Object item) {
		int res = 0;
		for (Object obj : c) {
			if (obj.equals(item)) {
				return res;
			} else {
				res++;
			}
		}

		return -1;
	}

	/**
	 * Returns current timestamp, i.e. number of
	 * seconds since 1970.1.1, with fraction part being seconds' milliseconds.
	 *
	 * @return current timestamp
	 */
	public static double getCurrentTimestamp() {
		return new Date().getTime() / 1000.0;
	}

	/**
	 * Waits on given barrier.
	 * 
	 * @param barrier barrier to wait on, must not be null
	 * @return true if was passed, false otherwise
	 */
	public static boolean waitOnBarrier(final CyclicBarrier barrier) {
		boolean result = false;
		if (barrier != null) {
			try {
				barrier.await();
				result = true;
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt(); // the caller still sees that it was asked to stop
			} catch (BrokenBarrierException ignored) {
			}
		} else {
			throw new IllegalArgumentException("Barrier must not be null");
		}
		return result;
	}
}
