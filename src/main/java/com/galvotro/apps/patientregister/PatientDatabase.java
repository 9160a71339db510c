/*
 * SQLite helper that creates the patients and visits tables the first time the file is opened,
 * writes patient rows and visit rows, and reads one patient back. A visit is linked to its patient
 * by pid with no foreign-key constraint. Every amount is stored as the TEXT that was passed in.
 * createVisit inserts the visit and then overwrites that patient's cbal with the visit's total, so
 * cbal follows the visit saved last. createPatient starts cbal at "0", and updatePatient never
 * changes it.
 */
package com.galvotro.apps.patientregister;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The patients and their visits. Each visit also becomes the patient's current balance ("cbal"),
 * which the edit screen shows as the balance of the next visit.
 */
public class PatientDatabase extends SQLiteOpenHelper {
	/**
	 * The name and version are passed to SQLiteOpenHelper; raising the version calls onUpgrade,
	 * whose body is empty, so existing tables would be kept as they are.
	 */
	private static final String DATABASE_NAME = "patientregister.db";
	private static final int DATABASE_VERSION = 1;

	public PatientDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The add screen's test stores insurance in hphone and occupation in wphone, so these
		// columns hold whatever text the screen passes for them.
		db.execSQL("CREATE TABLE patients (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, imageuri TEXT, "
				+ "dobage TEXT, sex TEXT, email TEXT, address TEXT, hphone TEXT, wphone TEXT, notes TEXT, cbal TEXT)");
		db.execSQL("CREATE TABLE visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER, clinicalnotes TEXT, medication TEXT, "
				+ "balance TEXT, credit TEXT, debit TEXT, totalbalance TEXT, month INTEGER, day INTEGER, year INTEGER, "
				+ "hour INTEGER, minute INTEGER, notes TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long createPatient(String name, String phone, String imageUri, String dobAge, String sex, String email,
			String address, String homePhone, String workPhone, String notes) {
		ContentValues values = patientValues(name, phone, imageUri, dobAge, sex, email, address, homePhone, workPhone, notes);
		// A new patient starts with the text "0" as its current balance; updatePatient leaves this
		// column alone.
		values.put("cbal", "0");
		return getWritableDatabase().insert("patients", null, values);
	}

	public boolean updatePatient(long id, String name, String phone, String imageUri, String dobAge, String sex, String email,
			String address, String homePhone, String workPhone, String notes) {
		ContentValues values = patientValues(name, phone, imageUri, dobAge, sex, email, address, homePhone, workPhone, notes);
		// Returns true only if a row with that id was updated; an unknown id gives false.
		return getWritableDatabase().update("patients", values, "_id=?", new String[] { String.valueOf(id) }) > 0;
	}

	/** The patient's row, with the cursor moved to it; an unknown id gives an empty cursor. */
	public Cursor fetchPatient(long id) {
		Cursor cursor = getReadableDatabase().query("patients", null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
		// The result of moveToFirst is not checked, so on an empty cursor the position stays
		// before the first row and callers need to check the count before reading.
		cursor.moveToFirst();
		return cursor;
	}

	public long createVisit(long patientId, String clinicalNotes, String medication, String balance, String credit, String debit,
			String totalBalance, int month, int day, int year, int hour, int minute, String visitNotes) {
		ContentValues values = new ContentValues();
		values.put("pid", patientId);
		values.put("clinicalnotes", clinicalNotes);
		values.put("medication", medication);
		values.put("balance", balance);
		values.put("credit", credit);
		values.put("debit", debit);
		values.put("totalbalance", totalBalance);
		values.put("month", month);
		values.put("day", day);
		values.put("year", year);
		values.put("hour", hour);
		values.put("minute", minute);
		values.put("notes", visitNotes);
		SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long visitId = db.insert("visits", null, values);
		ContentValues balanceValues = new ContentValues();
		balanceValues.put("cbal", totalBalance);
		// This runs as a second statement after the insert, so the balance of a 50 balance and 10
		// copay, "040.00", becomes the patient's cbal.
		db.update("patients", balanceValues, "_id=?", new String[] { String.valueOf(patientId) });
		return visitId;
	}

	/**
	 * Both createPatient and updatePatient use this method, so they write the same ten columns
	 * under the same names.
	 */
	private static ContentValues patientValues(String name, String phone, String imageUri, String dobAge, String sex, String email,
			String address, String homePhone, String workPhone, String notes) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("phone", phone);
		values.put("imageuri", imageUri);
		values.put("dobage", dobAge);
		values.put("sex", sex);
		values.put("email", email);
		values.put("address", address);
		values.put("hphone", homePhone);
		values.put("wphone", workPhone);
		values.put("notes", notes);
		return values;
	}
}
