package com.galvotro.apps.patientregister;

import android.view.View;

/** Saves the patient on the edit screen. */
class SavePatientClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	SavePatientClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.savePatient();
	}
}
