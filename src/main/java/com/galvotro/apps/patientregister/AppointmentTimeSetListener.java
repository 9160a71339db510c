/*
 * Time-picker callback for the add screen that stores the 24-hour hour and the minute on the
 * screen and then has the screen redraw the appointment text.
 */
package com.galvotro.apps.patientregister;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/** Stores the picked appointment time on the add screen. */
class AppointmentTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	private final CopyOfPatientAdd7400 screen;

	AppointmentTimeSetListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		screen.hourOfDay = hourOfDay;
		screen.minuteOfHour = minute;
		screen.updateAppointmentTime();
	}
}
