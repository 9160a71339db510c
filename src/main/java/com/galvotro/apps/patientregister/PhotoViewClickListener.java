package com.galvotro.apps.patientregister;

import android.view.View;

/** Shows the full-size photo on the edit screen. */
class PhotoViewClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	PhotoViewClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.viewPhoto();
	}
}
