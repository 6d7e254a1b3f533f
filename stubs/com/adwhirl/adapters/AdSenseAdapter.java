/* Stand-in for the AdWhirl AdSense adapter: keeps the names it is given, shows no ad. */
package com.adwhirl.adapters;

public class AdSenseAdapter {
	private static String sAppName;
	private static String sCompanyName;

	public static void setGoogleAdSenseAppName(String name) {
		sAppName = name;
	}

	public static void setGoogleAdSenseCompanyName(String name) {
		sCompanyName = name;
	}
}
