package com.galvotro.apps.patientregister;

import android.content.DialogInterface;

/** Closes the edit screen when its alert is acknowledged. */
class AlertOkClickListener implements DialogInterface.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	AlertOkClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(DialogInterface dialog, int which) {
		AppUtils.closeScreen(screen);
	}
}
