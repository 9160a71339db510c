package com.galvotro.apps.patientregister;

import android.view.View;

/** Saves a visit on the edit screen. */
class SyncVisitClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	SyncVisitClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		CopyOfPatientEdit7400.saveVisit(screen);
	}
}
