package com.galvotro.apps.patientregister;

import android.view.View;

/** Opens the appointment time picker on the edit screen. */
class TimeButtonClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	TimeButtonClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.showDialog(2);
	}
}
