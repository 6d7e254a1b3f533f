/* Stand-in for the AdWhirl ad SDK's manager: keeps the config timeout it is given, fetches nothing. */
package com.adwhirl;

public class AdWhirlManager {
	private static long sConfigExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		sConfigExpireTimeout = timeout;
	}
}
