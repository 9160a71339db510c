package com.galvotro.apps.patientregister;

import android.view.View;

/** Saves the patient, then the first visit, on the add screen. */
class SaveClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	SaveClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.savePatient();
		screen.saveVisit();
	}
}
