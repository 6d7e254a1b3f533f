/*
 * Stand-in for the analytics SDK's tracker, which no registry serves. It sends nothing: each page
 * view and event it gets is logged and kept in a list that can be read back.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String LOGTAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private final List<String> mTracked = new ArrayList<String>();
	private boolean mStarted = false;

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void trackPageView(String page) {
		track("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		track(String.format("event %s/%s/%s/%d", category, action, label, value));
	}

	private synchronized void track(String entry) {
		Log.i(LOGTAG, entry);
		mTracked.add(entry);
	}

	/** What was tracked so far, oldest first. */
	public synchronized List<String> getTracked() {
		return new ArrayList<String>(mTracked);
	}
}
