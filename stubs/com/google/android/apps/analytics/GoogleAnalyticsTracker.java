/*
 * Stand-in for Google's analytics tracker, which no package registry serves. It has only the
 * members the screens and AppUtils call; each hit is written to the log and nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = "AnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.i(LOG_TAG, "start " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(LOG_TAG, accountId + " event " + category + " | " + action + " | " + label + " | " + value);
	}

	public void trackPageView(String page) {
		Log.i(LOG_TAG, accountId + " page " + page);
	}

	public void stop() {
		Log.i(LOG_TAG, "stop " + accountId);
		accountId = null;
	}
}
