/*
 * Click handler that passes the click to the edit screen's openPatient method and keeps no state
 * except the screen it was built with.
 */
package com.galvotro.apps.patientregister;

import android.view.View;

/** Opens the edit screen's patient. */
class OpenVisitClickListener implements View.OnClickListener {
	private final CopyOfPatientEdit7400 screen;

	OpenVisitClickListener(CopyOfPatientEdit7400 screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		screen.openPatient();
	}
}
