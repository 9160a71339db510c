package com.galvotro.apps.patientregister;

import android.view.View;

/** Opens the appointment date picker on the edit screen. */
class DateButtonClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	DateButtonClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.showDialog(1);
	}
}
