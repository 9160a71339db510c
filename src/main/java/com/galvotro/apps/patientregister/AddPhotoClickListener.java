package com.galvotro.apps.patientregister;

import android.view.View;

/** Picks a photo from the device on the add screen. */
class AddPhotoClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 screen;

	AddPhotoClickListener(CopyOfPatientAdd7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.createPhotoFiles();
	}
}
