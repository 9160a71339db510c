package com.galvotro.apps.patientregister;

import android.view.View;

/** Opens the appointment date picker on the add screen. */
class AppointmentDateClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	AppointmentDateClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.showDialog(CopyOfPatientAdd7400.DATE_DIALOG_ID);
	}
}
