package com.galvotro.apps.patientregister;

import android.view.View;

/** Opens the appointment time picker on the add screen. */
class AppointmentTimeClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	AppointmentTimeClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.showDialog(CopyOfPatientAdd7400.TIME_DIALOG_ID);
	}
}
