/*
 * Date-picker callback for the edit screen that stores the picked year, zero-based month and day
 * on the screen and then calls showApptDate to redraw the date shown.
 */
package com.galvotro.apps.patientregister;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/** Stores the picked appointment date on the edit screen. */
class PatientDateSetListener implements DatePickerDialog.OnDateSetListener {
	private final CopyOfPatientEdit7400 screen;

	PatientDateSetListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		screen.year = year;
		screen.month = month;
		screen.dayOfMonth = dayOfMonth;
		screen.showApptDate();
	}
}
