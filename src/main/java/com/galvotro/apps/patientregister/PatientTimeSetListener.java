/*
 * Time-picker callback for the edit screen that stores the 24-hour hour and the minute on the
 * screen and then calls showApptTime to redraw the time shown.
 */
package com.galvotro.apps.patientregister;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/** Stores the picked appointment time on the edit screen. */
class PatientTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	private final CopyOfPatientEdit7400 screen;

	PatientTimeSetListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		screen.hourOfDay = hourOfDay;
		screen.minuteOfHour = minute;
		screen.showApptTime();
	}
}
