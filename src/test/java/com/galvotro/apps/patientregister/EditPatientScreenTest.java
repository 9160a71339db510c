/*
 * Robolectric tests drive the patient edit screen against one patient row that is created before
 * each test and opened through an intent carrying its id under "_pid". They check how the fields
 * load, saving on the save button and on pause, the running total, saving a visit, a failed photo
 * import and the time picker. Helpers shared with AddPatientScreenTest read view text, type into
 * fields, show the latest alert and read table rows, so every check reads back from the views or
 * from the database.
 */
package com.galvotro.apps.patientregister;

import static com.galvotro.apps.patientregister.AddPatientScreenTest.alertMessage;
import static com.galvotro.apps.patientregister.AddPatientScreenTest.column;
import static com.galvotro.apps.patientregister.AddPatientScreenTest.rows;
import static com.galvotro.apps.patientregister.AddPatientScreenTest.text;
import static com.galvotro.apps.patientregister.AddPatientScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioGroup;

import com.galvotro.apps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditPatientScreenTest {
	private long patientId;

	@Before
	public void addPatient() {
		patientId = new PatientDatabase(RuntimeEnvironment.getApplication()).createPatient("Ann Lee", "555-0101", "", "1980-02-03", "female",
				"ann@example.org", "1 Main St", "555-0102", "555-0103", "Allergic");
	}

	private static ActivityController<CopyOfPatientEdit7400> open(Intent intent) {
		// setup() runs the activity through create, start and resume, so its fields are filled
		// before any assertion reads them.
		return Robolectric.buildActivity(CopyOfPatientEdit7400.class, intent).setup();
	}

	private ActivityController<CopyOfPatientEdit7400> openPatient(long id) {
		return open(new Intent(RuntimeEnvironment.getApplication(), CopyOfPatientEdit7400.class).putExtra("_pid", id));
	}

	@Test
	public void opensThePatientWithTitleBalanceAndGender() {
		CopyOfPatientEdit7400 edit = openPatient(patientId).get();
		assertEquals("Edit Patient", edit.getTitle().toString());
		assertEquals("Patient " + patientId, text(edit, R.id.patient_title_view));
		assertEquals("Ann Lee", text(edit, R.id.name_field));
		assertEquals("1980-02-03", text(edit, R.id.dob_age_field));
		assertEquals("1 Main St", text(edit, R.id.address_field));
		assertEquals("555-0103", text(edit, R.id.work_phone_field));
		assertEquals("0", text(edit, R.id.balance_field));
		// With a stored balance of zero, the total shows three integer digits and two decimals, as
		// "000.00".
		assertEquals("000.00", text(edit, R.id.total_balance_view));
		assertEquals(R.id.female_radio, ((RadioGroup) edit.findViewById(R.id.gender_group)).getCheckedRadioButtonId());
	}

	@Test
	public void editsAreSavedOnTheSaveButtonAndOnPause() {
		ActivityController<CopyOfPatientEdit7400> controller = openPatient(patientId);
		CopyOfPatientEdit7400 edit = controller.get();
		type(edit, R.id.name_field, "Ann Lee-Park");
		((RadioGroup) edit.findViewById(R.id.gender_group)).check(R.id.male_radio);
		edit.findViewById(R.id.save_patient_button).performClick();
		assertEquals("Ann Lee-Park", column(rows("patients"), "name"));
		assertEquals("male", column(rows("patients"), "sex"));

		// The email is typed after the save click and no button is pressed again, so the value
		// checked below can only come from the pause path.
		type(edit, R.id.email_field, "ann@example.com");
		controller.pause();
		assertEquals("ann@example.com", column(rows("patients"), "email"));
		// One row after two saves shows that each save updated the patient instead of adding a new
		// row.
		assertEquals(1, rows("patients").getCount());
	}

	@Test
	public void totalFollowsBalanceCreditAndDebit() {
		CopyOfPatientEdit7400 edit = openPatient(patientId).get();
		type(edit, R.id.balance_field, "70");
		type(edit, R.id.credit_field, "25");
		type(edit, R.id.debit_field, "5.25");
		// 70 minus the 25 credit plus the 5.25 debit gives 50.25, which is shown padded as
		// "050.25".
		assertEquals("050.25", text(edit, R.id.total_balance_view));
	}

	@Test
	public void savingAVisitStoresItMovesTheBalanceAndReopensWithIt() {
		CopyOfPatientEdit7400 edit = openPatient(patientId).get();
		type(edit, R.id.credit_field, "10");
		type(edit, R.id.debit_field, "60");
		type(edit, R.id.visit_notes_field, "Follow-up");
		edit.findViewById(R.id.sync_visit_button).performClick();

		Cursor visit = rows("visits");
		assertEquals(1, visit.getCount());
		assertEquals(patientId, visit.getLong(visit.getColumnIndexOrThrow("pid")));
		assertEquals("Follow-up", column(visit, "notes"));
		// A balance of 0, minus the 10 credit, plus the 60 debit gives 50, which is stored in the
		// cbal column as "050.00".
		assertEquals("050.00", column(rows("patients"), "cbal"));
		// Saving the visit finishes this screen and starts a new one for the visit.
		assertTrue(edit.isFinishing());

		Intent reopen = shadowOf(edit).getNextStartedActivity();
		// Column 0 of the new visit row must equal the "_vid" extra of the intent that reopens the
		// screen.
		assertEquals(visit.getLong(0), reopen.getLongExtra("_vid", -1));
		// Opening that intent shows the moved balance in the balance field.
		assertEquals("050.00", text(open(reopen).get(), R.id.balance_field));
	}

	@Test
	public void openVisitButtonStartsTheEditScreenForThePatient() {
		CopyOfPatientEdit7400 edit = openPatient(patientId).get();
		edit.findViewById(R.id.open_visit_button).performClick();
		Intent started = shadowOf(edit).getNextStartedActivity();
		assertEquals(CopyOfPatientEdit7400.class.getName(), started.getComponent().getClassName());
		assertEquals(patientId, started.getLongExtra("_pid", -1));
	}

	@Test
	public void idWithNoRowOpensWithEmptyFields() {
		// Only one patient was inserted, so an id 100 past it has no row, yet the title still
		// shows the id.
		CopyOfPatientEdit7400 edit = openPatient(patientId + 100).get();
		assertEquals("Patient " + (patientId + 100), text(edit, R.id.patient_title_view));
		assertEquals("", text(edit, R.id.name_field));
		assertEquals("", text(edit, R.id.balance_field));
	}

	@Test
	public void newPatientDoesNotTakeTheThumbnailLeftByAnEarlierPhoto() {
		// Stores a thumbnail path from an earlier photo under the preference key the screen reads,
		// so the test can show that an intent without "_pid" ignores it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainPhotoSharedPref", 0).edit()
				.putString("MainCameraFilePathSmall", "/sdcard/Thumbnails/earlier.jpg").commit();
		assertEquals("", open(new Intent(RuntimeEnvironment.getApplication(), CopyOfPatientEdit7400.class)).get().photoUri);
	}

	@Test
	public void importedPhotoThatCannotBeCopiedShowsTheErrorAndIsNotStored() {
		// Marks external storage as mounted so that the import button goes on to start the picker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CopyOfPatientEdit7400 edit = openPatient(patientId).get();
		edit.findViewById(R.id.import_photo_button).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The picked file inside the cache directory is never created, so copying it fails.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(edit.getCacheDir(), "missing.jpg"))));
		assertEquals(edit.getString(R.string.image_error_message), alertMessage());
		assertEquals("", column(rows("patients"), "imageuri"));
	}

	@Test
	public void appointmentHourStartsFromThe24HourClock() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone where it is now 15:00 or later, so that a 12-hour clock would differ.
			int hourHere = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// Picks an offset that makes the local hour 15; for example, UTC hour 2 gives 13,
			// which is over 12, so the offset is -11, while UTC hour 20 gives -5, so offsets stay
			// between -11 and 12.
			int offset = 15 - hourHere > 12 ? 15 - hourHere - 24 : 15 - hourHere;
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
			CopyOfPatientEdit7400 edit = openPatient(patientId).get();
			edit.findViewById(R.id.time_button).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// The picker's saved "hour" must equal the current 24-hour hour, and the next line
			// confirms that the hour is 12 or later, where a 12-hour value would differ.
			assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), time.onSaveInstanceState().getInt("hour"));
			assertTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12);
		} finally {
			// Puts the default zone back so that later tests run in the zone they started with.
			TimeZone.setDefault(zone);
		}
	}
}
