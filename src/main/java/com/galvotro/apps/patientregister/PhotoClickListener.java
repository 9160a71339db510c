package com.galvotro.apps.patientregister;

import android.view.View;

/** Shows the full-size photo on the add screen. */
class PhotoClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	PhotoClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.viewPhoto();
	}
}
