/*
 * Date-picker callback for the add screen that copies the year, zero-based month and day into the
 * screen's fields and then has the screen redraw its appointment text from them.
 */
package com.galvotro.apps.patientregister;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/** Stores the picked appointment date on the add screen. */
class AppointmentDateSetListener implements DatePickerDialog.OnDateSetListener {
	private final CopyOfPatientAdd7400 screen;

	AppointmentDateSetListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		screen.year = year;
		screen.month = month;
		screen.dayOfMonth = dayOfMonth;
		screen.updateAppointmentDate();
	}
}
