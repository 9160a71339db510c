/*
 * A single click handler serving both screens: the constructor used sets exactly one of the two
 * screen fields, and onClick calls takePhoto on whichever field is non-null.
 */
package com.galvotro.apps.patientregister;

import android.view.View;

/** Takes a photo with the camera on either screen. */
class TakePhotoClickListener implements View.OnClickListener {
	private final CopyOfPatientAdd7400 add;
	private final CopyOfPatientEdit7400 edit;

	TakePhotoClickListener(CopyOfPatientAdd7400 add) {
		this.add = add;
		this.edit = null;
	}

	TakePhotoClickListener(CopyOfPatientEdit7400 edit) {
		this.add = null;
		this.edit = edit;
	}

	public void onClick(View view) {
		if (add != null) {
			add.takePhoto();
		} else {
			edit.takePhoto();
		}
	}
}
