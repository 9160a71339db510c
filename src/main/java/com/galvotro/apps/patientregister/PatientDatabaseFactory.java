/*
 * Builds a PatientDatabase for the activity and opens it as writable at once, so onCreate has made
 * the tables before the screen uses them. It then logs a "DB Open" event under the screen path.
 */
package com.galvotro.apps.patientregister;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Opens the patient database for a screen.
 */
public final class PatientDatabaseFactory {
	private PatientDatabaseFactory() {
	}

	static PatientDatabase getDatabase(Activity activity, String screenPath, GoogleAnalyticsTracker tracker, String androidId) {
		PatientDatabase database = new PatientDatabase(activity);
		database.getWritableDatabase();
		tracker.trackEvent(screenPath, "DB Open", androidId, 0);
		return database;
	}
}
