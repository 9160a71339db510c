/*
 * Stand-in: the analytics tracker under the short name the edit screen uses. Each member hands on
 * to the GoogleAnalyticsTracker stand-in, which logs the hit and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class i extends GoogleAnalyticsTracker {
	private static i instance;

	public static synchronized i a() {
		if (instance == null) {
			instance = new i();
		}
		return instance;
	}

	public void a(String accountId, Context context) {
		start(accountId, context);
	}

	public void a(String category, String action, String label, int value) {
		trackEvent(category, action, label, value);
	}

	public void a(String page) {
		trackPageView(page);
	}
}
