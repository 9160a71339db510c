package com.galvotro.apps.patientregister;

import android.view.View;

/** Picks a photo from the device on the edit screen. */
class ImportPhotoClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	ImportPhotoClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.preparePhotoFiles();
	}
}
