/*
 * Click handler that reads a named text template from the private preferences file
 * "TemplateSharedPref", logs the click under the template key, and shows the template in a dialog.
 * The dialog's Insert button appends the template to the bound field, and its Save button replaces
 * the stored template with the field's current text. The file is shared by both screens, so a
 * template saved on one screen appears on the other.
 */
package com.galvotro.apps.patientregister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Shows the template saved under its key: "Insert" appends it to the field, "Save" keeps the
 * field's text as the new template. Templates are shared by both screens.
 */
class TemplateNotesClickListener implements View.OnClickListener {
	private final String key;
	private final String tag;
	private final Activity activity;
	private final EditText field;
	private final GoogleAnalyticsTracker tracker;
	private final String androidId;

	TemplateNotesClickListener(String key, String tag, String screenPath, Activity activity, EditText field, String userId,
			PatientDatabase database, GoogleAnalyticsTracker tracker, String androidId) {
		this.key = key;
		this.tag = tag;
		this.activity = activity;
		this.field = field;
		this.tracker = tracker;
		this.androidId = androidId;
	}

	public void onClick(View view) {
		final SharedPreferences templates = activity.getSharedPreferences("TemplateSharedPref", Context.MODE_PRIVATE);
		// A key that was never saved reads as "", so the first dialog is empty and Insert appends
		// nothing.
		final String template = templates.getString(key, "");
		tracker.trackEvent(tag, "Template:" + key, androidId, 0);
		new AlertDialog.Builder(activity)
				.setTitle("Template")
				.setMessage(template)
				.setPositiveButton("Insert", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The template is the one captured when the dialog opened and is added
						// after the existing text, so "Take: " becomes "Take: Ibuprofen 200 mg".
						field.append(template);
					}
				})
				.setNegativeButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the next click reads the new template.
						templates.edit().putString(key, field.getText().toString()).commit();
					}
				})
				.create().show();
	}
}
