/*
 * Static helpers that the add and edit screens call for tracker events, alert dialogs, closing a
 * screen, picking and locating images, scaling bitmaps, booking calendar events and opening the
 * edit screen. The class holds no state, so every call is given the activity and tracker it acts
 * on. Many helpers have a second name that only forwards to the first, so each pair sends the same
 * tracker event or intent. When a visit is saved, the edit screen is started first and the calling
 * screen is finished after it.
 */
package com.galvotro.apps.patientregister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MenuItem;

import com.galvotro.apps.R;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.Calendar;

/**
 * Helpers shared by the add and edit screens. Where the two screens call one thing by two names,
 * the second name hands on to the first.
 */
public final class AppUtils {
	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private AppUtils() {
	}

	/** Short device text for tracker events. */
	static String getErrorDetails() {
		// The device model and OS release are joined with a colon, so model "X1" on release "12"
		// gives "X1:12".
		return Build.MODEL + ":" + Build.VERSION.RELEASE;
	}

	static String getDebugInfo() {
		return getErrorDetails();
	}

	static void setUpScreen(Activity activity, String screenPath, PatientDatabase database, GoogleAnalyticsTracker tracker, String androidId) {
		// Sends one event whose action is "Setup:" followed by the device text, with the android
		// id as label and value 0.
		tracker.trackEvent(screenPath, "Setup:" + getErrorDetails(), androidId, 0);
	}

	static void initScreen(Activity activity, String screenPath, PatientDatabase database, GoogleAnalyticsTracker tracker, String androidId) {
		setUpScreen(activity, screenPath, database, tracker, androidId);
	}

	static void prepareScreen(Activity activity, String screenPath, PatientDatabase database, GoogleAnalyticsTracker tracker, String androidId, boolean showAds) {
		// The action carries the flag as text, so it reads "Prepare:ads=true" or
		// "Prepare:ads=false".
		tracker.trackEvent(screenPath, "Prepare:ads=" + showAds, androidId, 0);
	}

	static void setupScreen(Activity activity, String screenPath, PatientDatabase database, GoogleAnalyticsTracker tracker, String androidId, boolean showAds) {
		prepareScreen(activity, screenPath, database, tracker, androidId, showAds);
	}

	static void trackUsage(Activity activity, GoogleAnalyticsTracker tracker, String tag, PatientDatabase database, String androidId) {
		tracker.trackEvent(tag, "Usage", androidId, 0);
	}

	static void finishSetup(Activity activity, GoogleAnalyticsTracker tracker, String tag, PatientDatabase database, String androidId) {
		trackUsage(activity, tracker, tag, database, androidId);
	}

	static void cleanUp(PatientDatabase database, GoogleAnalyticsTracker tracker, AdView adView) {
		// The database is closed first, then the tracker is stopped, and then the ad view is
		// destroyed if one was given; a null ad view is skipped.
		database.close();
		tracker.stop();
		if (adView != null) {
			adView.destroy();
		}
	}

	static void releaseResources(PatientDatabase database, GoogleAnalyticsTracker tracker, AdView adView) {
		cleanUp(database, tracker, adView);
	}

	static void showMessage(Activity activity, int titleRes, int messageRes) {
		// The message resource is turned into a string here, so both entry points build their
		// dialog in showErrorMessage.
		showErrorMessage(activity, titleRes, activity.getString(messageRes));
	}

	static void showErrorMessage(Activity activity, int titleRes, String message) {
		// The OK button has no listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(message).setPositiveButton(R.string.ok, null).create().show();
	}

	static void showError(Activity activity, int titleRes, int messageRes, String tag, GoogleAnalyticsTracker tracker, String code, String androidId) {
		// The dialog is shown before the event is sent, and the given code becomes the event's
		// action.
		showMessage(activity, titleRes, messageRes);
		tracker.trackEvent(tag, code, androidId, 0);
	}

	static void closeScreen(Activity activity) {
		activity.finish();
	}

	static boolean hasCamera(Activity activity) {
		// Returns true only when the package manager reports the camera system feature.
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** The picked image comes back to onActivityResult with request code 1. */
	static void startImagePicker(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	/** A file URI's path, a content URI's MediaStore file path, else null. */
	static String getPathFromUri(Activity activity, Uri uri) {
		// The scheme is compared without regard to case, so "FILE" and "file" are both accepted.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// Only the DATA column is requested; a null cursor skips the lookup and the method
			// returns null.
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					// An empty cursor gives null, and the finally block closes the cursor even
					// when the path is returned from inside the try.
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	static void viewImage(File file, Activity activity, String tag, GoogleAnalyticsTracker tracker, String androidId) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), "image/*");
		activity.startActivity(view);
		tracker.trackEvent(tag, "View Image", androidId, 0);
	}

	static Bitmap loadScaledBitmap(String path, int width, int height) {
		// The file is decoded at full size and then scaled to exactly width by height with
		// filtering, so the aspect ratio is not kept; a 120x90 image asked for at 40x40 comes out
		// 40x40.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
	}

	static Bitmap decodeScaledBitmap(String path, int width, int height) {
		return loadScaledBitmap(path, width, height);
	}

	/** Asks the calendar to insert an event at that moment, titled with the patient's name and phone. */
	static void addAppointment(Activity activity, String tag, GoogleAnalyticsTracker tracker, String androidId, int month, int day, int year,
			int hour, int minute, String name, String phone, String notes) {
		Calendar start = Calendar.getInstance();
		// Calendar.set takes a zero-based month, the same convention DatePicker reports, and
		// leaves the seconds and milliseconds of the current time in place.
		start.set(year, month, day, hour, minute);
		Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
		// The title is the name and phone joined by one space, for example "Bob Ray 555-0202".
		insert.putExtra(CalendarContract.Events.TITLE, name + " " + phone);
		insert.putExtra(CalendarContract.Events.DESCRIPTION, notes);
		// The calendar activity is started before the tracker event is sent.
		activity.startActivity(insert);
		tracker.trackEvent(tag, "Add Appt", androidId, 0);
	}

	static void scheduleAppointment(Activity activity, String tag, GoogleAnalyticsTracker tracker, String androidId, int month, int day, int year,
			int hour, int minute, String name, String phone, String notes) {
		addAppointment(activity, tag, tracker, androidId, month, day, year, hour, minute, name, phone, notes);
	}

	/** Opens the patient in the edit screen, with the visit just saved. */
	static void openVisit(Activity activity, Long patientId, Long visitId) {
		Intent edit = new Intent(activity, CopyOfPatientEdit7400.class);
		// Both ids go in as extras named "_pid" and "_vid"; openPatient further down sends only
		// "_pid".
		edit.putExtra("_pid", patientId);
		edit.putExtra("_vid", visitId);
		activity.startActivity(edit);
	}

	static void syncVisit(Activity activity, Long patientId, Long visitId) {
		openVisit(activity, patientId, visitId);
	}

	static void openPatient(Activity activity, Long patientId) {
		Intent edit = new Intent(activity, CopyOfPatientEdit7400.class);
		edit.putExtra("_pid", patientId);
		activity.startActivity(edit);
	}

	static void afterVisitSaved(CopyOfPatientAdd7400 add, String screenPath, GoogleAnalyticsTracker tracker, String androidId) {
		// The visit is opened before this screen is finished, so the new screen is already started
		// when the add screen closes.
		add.openVisit();
		closeScreen(add);
	}

	static void completeVisit(CopyOfPatientEdit7400 edit, String screenPath, GoogleAnalyticsTracker tracker, String androidId) {
		edit.syncVisit();
		closeScreen(edit);
	}

	static boolean handleMenuItem(Activity activity, MenuItem item) {
		// Only the close item is handled; any other item returns false so the platform can process
		// it.
		if (item.getItemId() == R.id.close) {
			closeScreen(activity);
			return true;
		}
		return false;
	}

	static boolean handleMenuItem(Activity activity, MenuItem item, String screenPath, Long patientId, PatientDatabase database,
			GoogleAnalyticsTracker tracker, String androidId) {
		// The event is logged for every item, handled or not; its action joins "Menu", the item
		// title and the patient id with colons, and a null id prints as "null".
		tracker.trackEvent(screenPath, "Menu:" + item.getTitle() + ":" + patientId, androidId, 0);
		return handleMenuItem(activity, item);
	}
}
