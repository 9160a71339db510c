/*
 * Click handler on the add screen that takes one Calendar reading and writes its year, month, day,
 * hour and minute into the appointment fields. It then calls updateAppointmentTime to redraw the
 * text. All five values come from the same instant, so the date and time cannot disagree.
 */
package com.galvotro.apps.patientregister;

import android.view.View;

import java.util.Calendar;

/** Puts the add screen's appointment back to now, which shows as too soon. */
class ClearAppointmentClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	ClearAppointmentClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		Calendar now = Calendar.getInstance();
		screen.year = now.get(Calendar.YEAR);
		screen.month = now.get(Calendar.MONTH);
		screen.dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		screen.hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		screen.minuteOfHour = now.get(Calendar.MINUTE);
		screen.updateAppointmentTime();
	}
}
