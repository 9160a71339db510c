/*
 * Robolectric tests that drive the add screen through its real layout by typing into fields,
 * clicking buttons and confirming dialogs. After each action they check the rows in the patients
 * and visits tables, the intents that were started and the files written to disk. Before every
 * test a fake media scanner provider is registered, external storage is marked as mounted and a
 * fresh activity is set up. The static helpers read a table in _id order, set and read text views,
 * press dialog buttons and then idle the main looper, and write small JPEG files for the photo
 * tests.
 */
package com.galvotro.apps.patientregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvotro.apps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPatientScreenTest {
	private ActivityController<CopyOfPatientAdd7400> controller;
	private CopyOfPatientAdd7400 add;

	/** The device's media scanner, which a camera request with a file URI asks; it leaves the URI as it is. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns the given path as a file URI under EXTRA_STREAM; every other provider method
		 * does nothing and returns null, 0 or true.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void openLauncher() {
		// The fake is registered under the MediaStore authority, so resolver calls to the media
		// store reach it.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		// Storage is marked as mounted so the screen can create its photo folders on external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before each test runs.
		controller = Robolectric.buildActivity(CopyOfPatientAdd7400.class).setup();
		add = controller.get();
	}

	static Cursor rows(String table) {
		// A new helper on the application context opens the same database file the screen writes,
		// and sorting by _id makes the first row the earliest one inserted.
		Cursor cursor = new PatientDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase().query(table, null, null, null, null, null, "_id");
		// The cursor is moved to its first row so column() can read right away; for an empty table
		// the tests check only the count.
		cursor.moveToFirst();
		return cursor;
	}

	static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndexOrThrow(name));
	}

	/**
	 * setText on a field fires that field's text watchers, so typing an amount recomputes the
	 * current balance at once.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void press(AlertDialog dialog, int button) {
		// The click is followed by idling the main looper so that work posted by the dialog has
		// run before the test asserts.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static File writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 120x90 image in one solid colour is enough for the thumbnail sizes checked later.
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Opens the date picker from its button, sets today's month and day in a year yearsAhead from
	 * now, and confirms with the positive button so that the screen's date listener runs.
	 */
	private void pickDate(int yearsAhead) {
		add.findViewById(R.id.appointment_date_button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		dialog.updateDate(now.get(Calendar.YEAR) + yearsAhead, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void opensWithTitleZeroBalancesAndToday() {
		assertEquals("Add Patient", add.getTitle().toString());
		// Both balances start as zero in the padded "000.00" format.
		assertEquals("000.00", text(add, R.id.balance));
		assertEquals("000.00", text(add, R.id.current_balance));
		// The visit date text begins with today's date in the default locale's date format.
		assertTrue(text(add, R.id.visit_date).startsWith(DateFormat.getDateInstance().format(new Date())));
	}

	@Test
	public void typedPatientIsSavedOnPauseUnderItsColumnsAndBlankNameIsNot() {
		// Pausing with a blank name writes no patient row.
		controller.pause();
		assertEquals(0, rows("patients").getCount());

		controller.resume();
		type(add, R.id.name, "Ann Lee");
		type(add, R.id.phone, "555-0101");
		type(add, R.id.age, "1980-02-03");
		((RadioButton) add.findViewById(R.id.female)).setChecked(true);
		type(add, R.id.email, "ann@example.org");
		type(add, R.id.address, "1 Main St");
		type(add, R.id.insurance, "Acme Health");
		type(add, R.id.occupation, "Teacher");
		type(add, R.id.visit_notes, "Allergic to penicillin");
		controller.pause();

		Cursor patient = rows("patients");
		assertEquals(1, patient.getCount());
		assertEquals("Ann Lee", column(patient, "name"));
		assertEquals("555-0101", column(patient, "phone"));
		assertEquals("1980-02-03", column(patient, "dobage"));
		// Checking the female radio button is stored as the text "female".
		assertEquals("female", column(patient, "sex"));
		assertEquals("ann@example.org", column(patient, "email"));
		assertEquals("1 Main St", column(patient, "address"));
		// The insurance field is saved in hphone and the occupation field in wphone.
		assertEquals("Acme Health", column(patient, "hphone"));
		assertEquals("Teacher", column(patient, "wphone"));
		assertEquals("Allergic to penicillin", column(patient, "notes"));
		assertEquals("0", column(patient, "cbal"));
	}

	@Test
	public void currentBalanceFollowsBalanceCopayAndBalanceDue() {
		type(add, R.id.balance, "100");
		type(add, R.id.copay, "20.5");
		type(add, R.id.balance_due, "5");
		// 100 - 20.5 + 5 = 84.5, which is shown as "084.50".
		assertEquals("084.50", text(add, R.id.current_balance));
		type(add, R.id.copay, "abc");
		type(add, R.id.balance_due, "");
		// The copay "abc" and the empty balance due both count as 0, so 100 - 0 + 0 gives
		// "100.00".
		assertEquals("100.00", text(add, R.id.current_balance));
	}

	@Test
	public void pickersSetTheAppointmentAndClearOrTooSoonShowsTheNotice() {
		String tooSoon = add.getString(R.string.appointment_too_soon);
		pickDate(1);
		// The appointment text contains ", " followed by next year and a space, which shows that
		// the picked year took effect.
		assertTrue(text(add, R.id.appointment_text).contains(", " + (Calendar.getInstance().get(Calendar.YEAR) + 1) + " "));

		add.findViewById(R.id.appointment_time_button).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.onClick(time, DialogInterface.BUTTON_POSITIVE);
		// 9:30 is shown zero-padded as "09:30" at the end of the text.
		assertTrue(text(add, R.id.appointment_text).endsWith((Calendar.getInstance().get(Calendar.YEAR) + 1) + " 09:30"));

		add.findViewById(R.id.clear_appointment_button).performClick();
		// Clearing sets the appointment to the current moment, which the screen shows as the
		// too-soon notice.
		assertEquals(tooSoon, text(add, R.id.appointment_text));

		Calendar soon = Calendar.getInstance();
		// A time only five minutes ahead still counts as too soon and shows the same notice.
		soon.add(Calendar.MINUTE, 5);
		add.findViewById(R.id.appointment_time_button).performClick();
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		time.onClick(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals(tooSoon, text(add, R.id.appointment_text));
	}

	@Test
	public void saveStoresPatientAndFirstVisitBooksTheAppointmentAndOpensTheEditScreen() {
		type(add, R.id.name, "Bob Ray");
		type(add, R.id.phone, "555-0202");
		type(add, R.id.balance, "50");
		type(add, R.id.copay, "10");
		type(add, R.id.clinical_notes, "Sore throat");
		type(add, R.id.template_notes, "Come back in a week");
		pickDate(1);
		add.findViewById(R.id.save_button).performClick();

		Cursor patient = rows("patients");
		assertEquals(1, patient.getCount());
		// The balance works out to 50 - 10 + 0 = 40, and saving the visit copies "040.00" into the
		// patient's cbal.
		assertEquals("040.00", column(patient, "cbal"));
		Cursor visit = rows("visits");
		assertEquals(1, visit.getCount());
		// Column 0 is _id, so the visit's pid must match the patient's id.
		assertEquals(patient.getLong(0), visit.getLong(visit.getColumnIndexOrThrow("pid")));
		assertEquals("Sore throat", column(visit, "clinicalnotes"));
		assertEquals("Come back in a week", column(visit, "notes"));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, visit.getInt(visit.getColumnIndexOrThrow("year")));

		Intent calendar = null;
		Intent edit = null;
		// Every started intent is drained, so the calendar insert and the edit screen are found
		// whatever order they were started in.
		for (Intent started; (started = shadowOf(add).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_INSERT.equals(started.getAction())) {
				calendar = started;
			} else {
				edit = started;
			}
		}
		assertNotNull(calendar);
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
		assertEquals("Bob Ray 555-0202", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(CopyOfPatientEdit7400.class.getName(), edit.getComponent().getClassName());
		// The edit screen receives the new patient's id as "_pid" and the new visit's id as
		// "_vid".
		assertEquals(patient.getLong(0), edit.getLongExtra("_pid", -1));
		assertEquals(visit.getLong(0), edit.getLongExtra("_vid", -1));
		// After opening the edit screen, the add screen is finishing.
		assertTrue(add.isFinishing());
	}

	@Test
	public void saveWithoutNameWritesNothingAndStartsNothing() {
		type(add, R.id.balance, "50");
		// A balance is typed but the name is blank, so saving writes neither table and starts no
		// activity.
		add.findViewById(R.id.save_button).performClick();
		assertEquals(0, rows("patients").getCount());
		assertEquals(0, rows("visits").getCount());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void takePhotoStoresTheThumbnailForThisPatientOnlyOrSaysThereIsNoCamera() throws Exception {
		// Robolectric reports no camera feature by default, so the first click shows the no-camera
		// alert and starts nothing.
		add.findViewById(R.id.take_photo_button).performClick();
		assertEquals(add.getString(R.string.no_camera_message), alertMessage());
		assertNull(shadowOf(add).getNextStartedActivity());

		shadowOf(add.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		type(add, R.id.name, "Cy Dee");
		add.findViewById(R.id.take_photo_button).performClick();
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera app runs, so the test writes a JPEG at the EXTRA_OUTPUT path itself before
		// delivering RESULT_OK.
		File photo = writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);

		// The thumbnail sits at the same path with "/Photos/" replaced by "/Thumbnails/".
		File thumbnail = new File(photo.getPath().replace("/Photos/", "/Thumbnails/"));
		assertEquals(40, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
		assertNotNull(((ImageView) add.findViewById(R.id.photo_image)).getDrawable());
		// The patient row stores the thumbnail's file URI as imageuri; the typed name is what lets
		// the patient be saved.
		assertEquals(Uri.fromFile(thumbnail).toString(), column(rows("patients"), "imageuri"));
		// A newly built add screen shows no photo, so the photo belongs only to the patient it was
		// taken for.
		assertNull(((ImageView) Robolectric.buildActivity(CopyOfPatientAdd7400.class).setup().get().findViewById(R.id.photo_image)).getDrawable());
	}

	@Test
	public void pickedPhotoIsCopiedAndItsThumbnailOpensTheFullImage() throws Exception {
		File source = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"));
		add.findViewById(R.id.add_photo_button).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A RESULT_OK with no data intent leads to the image error alert.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(add.getString(R.string.image_error_message), alertMessage());

		add.findViewById(R.id.add_photo_button).performClick();
		pick = shadowOf(add).getNextStartedActivityForResult().intent;
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
		add.findViewById(R.id.photo_image).performClick();

		Intent view = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File full = new File(view.getData().getPath());
		// The picked file is copied into an Imported/Photos folder, and the copy has the same byte
		// length as the source.
		assertTrue(full.getPath(), full.getParent().endsWith("/Imported/Photos"));
		assertEquals(source.length(), full.length());
		// The thumbnail made from the 120x90 source is 40 pixels high.
		assertEquals(40, BitmapFactory.decodeFile(full.getPath().replace("/Photos/", "/Thumbnails/")).getHeight());
	}

	@Test
	public void photoOutsideThePhotoFolderShowsTheError() {
		// The patient is inserted directly with an image URI outside the screen's photo folder.
		long id = new PatientDatabase(add).createPatient("Di Fox", "", "file:///sdcard/Download/other.jpg", "", "", "", "", "", "", "");
		// Starting the add screen with "_pid" loads that patient's fields.
		CopyOfPatientAdd7400 reopened = Robolectric.buildActivity(CopyOfPatientAdd7400.class,
				new Intent(add, CopyOfPatientAdd7400.class).putExtra("_pid", id)).setup().get();
		assertEquals("Di Fox", text(reopened, R.id.name));
		reopened.findViewById(R.id.photo_image).performClick();
		// Clicking the photo shows the image-view error and starts no viewer.
		assertEquals(add.getString(R.string.image_view_error_message), alertMessage());
		assertNull(shadowOf(reopened).getNextStartedActivity());
	}

	@Test
	public void templateSavedFromAFieldIsInsertedByItsButton() {
		EditText medication = (EditText) add.findViewById(R.id.medication);
		medication.setText("Ibuprofen 200 mg");
		add.findViewById(R.id.medication_template_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button, "Save", stores the field's current text as the medication template.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);

		medication.setText("Take: ");
		add.findViewById(R.id.medication_template_button).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second dialog shows the saved template, and Insert appends it after "Take: ".
		assertEquals("Ibuprofen 200 mg", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Take: Ibuprofen 200 mg", medication.getText().toString());
	}

	@Test
	public void menuCloseClosesTheScreen() {
		// The close item is triggered through the window's options panel, the same path a menu tap
		// takes.
		add.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.close, 0);
		assertTrue(add.isFinishing());
	}

	@Test
	public void recreatedScreenKeepsItsPatient() {
		type(add, R.id.name, "Eve Gray");
		// The recreated activity still shows the typed name, and pausing it stores exactly one
		// patient.
		controller.recreate();
		assertEquals("Eve Gray", text(controller.get(), R.id.name));
		controller.pause();
		assertEquals(1, rows("patients").getCount());
	}
}
