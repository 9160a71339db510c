/*
 * Drives an Android screen for editing one patient record and recording visits against it.
 * onCreate binds the layout's fields and buttons and loads the patient row by the id found in
 * saved state or the launching intent. onResume reloads that row each time the screen returns, and
 * onPause and onSaveInstanceState write the fields back through savePatient, which inserts the row
 * when no id exists yet. Photos start in takePhoto or preparePhotoFiles, which reserve a full-size
 * file and a small file and keep both paths in the MainPhotoSharedPref preferences. They then pass
 * through onActivityResult and saveThumbnail, which writes the small JPEG, points photoUri at it
 * and saves the patient. saveVisit stores the visit fields and the appointment held in the year,
 * month, dayOfMonth, hourOfDay and minuteOfHour fields, which are also the starting values of the
 * picker dialogs built in onCreateDialog.
 */
package com.galvotro.apps.patientregister;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galvotro.apps.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

/**
 * Most screen state lives in protected fields. The static saveVisit reads them through the
 * instance it is passed, and each listener built in onCreate is handed this instance.
 */
public class CopyOfPatientEdit7400 extends Activity {
	/**
	 * Static, so the static saveVisit can use it. It is the page path sent to the tracker and
	 * passed to the AppUtils setup calls and the template listeners.
	 */
	public static String screenPath = "/editPatientScreen";
	
	
	protected PatientDatabase patientDb;
	/**
	 * Null means the patient row does not exist yet; savePatient fills it from the first insert
	 * that returns an id above zero.
	 */
	protected Long patientId;
	/**
	 * Replaced by the new row id each time saveVisit stores a visit.
	 */
	protected Long visitId;
	private TextView patientTitleView;
	protected EditText nameField;
	protected EditText phoneField;
	protected EditText clinicalNotesField; //template
	protected EditText medicationField; //template
	
	protected TextView balanceField;
	protected EditText creditField;
	protected EditText debitField;
	protected TextView totalBalanceView;
	
	protected EditText currentDateField;
	protected EditText dobAgeField;
	protected RadioGroup genderGroup;
	protected EditText emailField;
	protected EditText addressField;
	protected EditText homePhoneField;
	protected EditText workPhoneField;
	protected EditText notesField; //template
	protected EditText visitNotesField; 
	
	protected TextView apptDateView;
	protected Button dateButton;

	protected Button timeButton;
	/**
	 * Appointment date parts. The month is zero-based, as Calendar.MONTH returns it. onCreate
	 * seeds them with the current date, and showApptDate, showApptTime, onCreateDialog and
	 * saveVisit all read them.
	 */
	protected int year;
	protected int month;
	protected int dayOfMonth;
	public String screenTitle = "Edit Patient";
	protected String resumeScreenPath = "/editPatientScreenResume";
	protected String cameraScreenPath = "/editPatientScreenCamera";
	/**
	 * Both listeners are built when the instance is constructed, with this activity as their
	 * target.
	 */
	protected DatePickerDialog.OnDateSetListener dateSetListener = new PatientDateSetListener(this);
	protected TimePickerDialog.OnTimeSetListener timeSetListener = new PatientTimeSetListener(this);
	protected ImageView photoView;
	/**
	 * Appointment time in 24-hour form, seeded by onCreate from Calendar.HOUR_OF_DAY and
	 * Calendar.MINUTE.
	 */
	protected int hourOfDay;
	protected int minuteOfHour;
	/**
	 * An empty string means no photo. Otherwise it is the URI string stored with the patient;
	 * after a photo is taken or imported, showSmallPhoto sets it to the small file's file URI.
	 */
	protected String photoUri = "";

	private AdView adView;
	/**
	 * Attached to every tracker event. It stays empty until onCreate reads the device id or falls
	 * back to a placeholder.
	 */
	protected String androidId = "";
	protected GoogleAnalyticsTracker tracker;
	
 
	//PhotoDatePatient
	protected String cameraFilePath = "";	
	/**
	 * Paths reserved by takePhoto or preparePhotoFiles. They are mirrored in preferences, because
	 * instance fields are lost if the activity is recreated while the camera or picker is in
	 * front.
	 */
	protected String smallCameraFilePath = "";	

	/* Saves the visit; the appointment is only scheduled when it lies more than ten minutes ahead */
	static void saveVisit(CopyOfPatientEdit7400 edit) {
		String clinicalNotes = edit.clinicalNotesField.getText().toString();
		String medication = edit.medicationField.getText().toString();
		String balance = edit.balanceField.getText().toString();
		String credit = edit.creditField.getText().toString();
		String debit = edit.debitField.getText().toString();
		String totalBalance = edit.totalBalanceView.getText().toString();
		String visitNotes = edit.visitNotesField.getText().toString();
		Float currentBalance = new Float(0.0);
		// Blank or whitespace-only inputs become "0.0". Any other text is passed on exactly as
		// typed, without trimming.
		String balanceValue = "".equals(balance.trim()) ? "0.0" : balance;
		String creditValue = "".equals(credit.trim()) ? "0.0" : credit;
		String debitValue = "".equals(debit.trim()) ? "0.0" : debit;
		if ("".equals(totalBalance.trim())) {
			totalBalance = "0.0";
		}
		// The parsed float only feeds the tracker event; the stored total is still the string. For
		// example, "12.75" sends event value 12 through intValue, while "abc" logs the parse
		// error, sends 0 and is still stored as "abc".
		try {
			currentBalance = new Float(totalBalance);
		} catch (NumberFormatException e) {
			edit.tracker.trackEvent(edit.screenTitle, "cur bal NFE", edit.androidId, 0);
		}
		edit.tracker.trackEvent(edit.screenTitle, "current bal", edit.androidId, currentBalance.intValue());
		int apptMonth = edit.month;
		int apptDay = edit.dayOfMonth;
		int apptYear = edit.year;
		int apptHour = edit.hourOfDay;
		int apptMinute = edit.minuteOfHour;
		// Calendar.set leaves the seconds and milliseconds of the current moment in place, so only
		// minutes and larger units come from the chosen time.
		Calendar apptCal = Calendar.getInstance();
		apptCal.set(edit.year, edit.month, edit.dayOfMonth, edit.hourOfDay, edit.minuteOfHour);
		// 600000 ms is ten minutes. If the date and time were never changed, they equal roughly
		// the time onCreate ran, so this test fails and no appointment is scheduled.
		if (Calendar.getInstance().getTimeInMillis() + 600000L < apptCal.getTimeInMillis()) {
			AppUtils.scheduleAppointment(edit, edit.screenTitle, edit.tracker, edit.androidId, apptMonth, apptDay, apptYear, apptHour, apptMinute, edit.nameField.getText().toString(),
					edit.phoneField.getText().toString(), edit.notesField.getText().toString());
		} else {
			// When the appointment is too close, the visit is stored with zero in all five
			// appointment columns instead of the chosen values.
			apptMinute = 0;
			edit.tracker.trackEvent(edit.screenTitle, "Too Close Appt Time", edit.androidId, 0);
			apptHour = 0;
			apptYear = 0;
			apptDay = 0;
			apptMonth = 0;
		}
		// The visit row is written after any scheduling, using the possibly zeroed appointment
		// values, and visitId is replaced with the returned id.
		edit.visitId = edit.patientDb.createVisit(edit.patientId, clinicalNotes, medication, balanceValue, creditValue, debitValue, totalBalance, apptMonth, apptDay, apptYear, apptHour, apptMinute, visitNotes);
		edit.tracker.trackEvent(edit.screenTitle, "Add Visit DB", edit.androidId, 0);
		AppUtils.completeVisit(edit, screenPath, edit.tracker, edit.androidId);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        					    		        						
		// Settings.Secure can return null here; the placeholder keeps the string passed to every
		// later tracker event non-null.
		androidId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "Empty AID";
		}
		// The tracker is started before the database factory and initScreen, since both receive
		// it.
		tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start(this.getString(R.string.analytics_account_id), this);
		patientDb = PatientDatabaseFactory.getDatabase(this, screenPath, tracker, androidId);		
		AppUtils.initScreen(this, screenPath, patientDb, tracker, androidId);

		// setContentView must come before every findViewById below, which look up views of this
		// layout.
		setContentView(R.layout.patient_edit);
		setTitle(R.string.edit_patient_title);

        final Button savePatientBtn = (Button) findViewById(R.id.save_patient_button);
        savePatientBtn.setOnClickListener(new SavePatientClickListener(this));
        
        Button takePhotoBtn = (Button) findViewById(R.id.take_photo_button);
        takePhotoBtn.setOnClickListener(new TakePhotoClickListener(this));
        
        Button importPhotoBtn = (Button) findViewById(R.id.import_photo_button);
        importPhotoBtn.setOnClickListener(new ImportPhotoClickListener(this));
               
        
        photoView = (ImageView) findViewById(R.id.photo_view);
        photoView.setOnClickListener(new PhotoViewClickListener(this));
        
        nameField = (EditText) findViewById(R.id.name_field);
        phoneField = (EditText) findViewById(R.id.phone_field);
        clinicalNotesField = (EditText) findViewById(R.id.clinical_notes_field);
        medicationField = (EditText) findViewById(R.id.medication_field);

        balanceField = (TextView) findViewById(R.id.balance_field);
        creditField = (EditText) findViewById(R.id.credit_field);
        debitField = (EditText) findViewById(R.id.debit_field);
        totalBalanceView = (TextView) findViewById(R.id.total_balance_view);
        
        currentDateField = (EditText) findViewById(R.id.current_date_field);
        dobAgeField = (EditText) findViewById(R.id.dob_age_field);
        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        emailField = (EditText) findViewById(R.id.email_field);
        addressField = (EditText) findViewById(R.id.address_field);
        homePhoneField = (EditText) findViewById(R.id.home_phone_field);
        workPhoneField = (EditText) findViewById(R.id.work_phone_field);
        notesField = (EditText) findViewById(R.id.notes_field);
        visitNotesField = (EditText) findViewById(R.id.visit_notes_field);
        
        patientTitleView = (TextView) findViewById(R.id.patient_title_view);
        
        // One watcher instance is shared by all three money fields, so a change in any of them
        // reaches the same object.
        BalanceTextWatcher btwatcher = new BalanceTextWatcher(this);
		balanceField.addTextChangedListener(btwatcher);
		creditField.addTextChangedListener(btwatcher);
		debitField.addTextChangedListener(btwatcher);		
                
        // These two buttons are looked up now, but their listeners are attached only after the
        // patient data has been loaded.
        Button syncVisitBtn = (Button) findViewById(R.id.sync_visit_button);       
        Button openVisitBtn = (Button) findViewById(R.id.open_visit_button);       
        

        Bundle extras = getIntent().getExtras();
        
		// Saved state wins over the intent extras. Bundle.getLong returns 0 when the key is
		// missing, so an intent that has extras but no "_pid" yields 0, not null.
		patientId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_pid");
		if (patientId == null) {
			patientId = (extras != null) ? extras.getLong("_pid") : null;
		}
		visitId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_vid");
		if (visitId == null) {
			visitId = (extras != null) ? extras.getLong("_vid") : null;
		}		
		// A fresh screen drops the photo paths an earlier screen left in preferences; only a
		// recreated screen, whose photo result may still arrive, reads them back.
		if (savedInstanceState == null) {
			// commit writes synchronously, so the cleared state is in place before showPhoto below
			// reads the preferences.
			getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE).edit().clear().commit();
		}
        // The id is formatted into the title text and may be null for a new patient.
        patientTitleView.setText(this.getString(R.string.patient_id_title, patientId));

        
        apptDateView = (TextView) findViewById(R.id.appt_date_view);
        dateButton = (Button) findViewById(R.id.date_button);
		// The appointment starts at the current date and time; saveVisit treats such an unchanged
		// value as too close to schedule.
		Calendar currentCal = Calendar.getInstance();
        year = currentCal.get(Calendar.YEAR);
        month = currentCal.get(Calendar.MONTH);
        dayOfMonth = currentCal.get(Calendar.DAY_OF_MONTH);
        dateButton.setOnClickListener(new DateButtonClickListener(this));
        
        timeButton = (Button) findViewById(R.id.time_button);
        hourOfDay = currentCal.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = currentCal.get(Calendar.MINUTE);
        timeButton.setOnClickListener(new TimeButtonClickListener(this));
		


        
        
        // The current moment in the default locale's format, shown in the date field for both
        // existing and new patients.
        String topDate = Calendar.getInstance().getTime().toLocaleString();
        if  (patientId != null)  {
        	 
        	Cursor c = patientDb.fetchPatient(patientId);
    		// The activity manages the cursor, tying its lifetime to the activity's lifecycle
    		// instead of an explicit close here.
    		this.startManagingCursor(c);
    		
    		// A null cursor shows the alert, logs the error and asks AppUtils to close the screen.
    		if (c == null) {
    			showAlert(R.string.patient_not_found_title, "Patient Not Found");
    			tracker.trackEvent(screenTitle, "NULL CURSOR",  "ERROR", 0);
    			AppUtils.closeScreen(this);
    		} else {
    			int count = c.getCount();
    			// An empty result is only logged; the fields stay blank and photoUri keeps its
    			// empty default.
    			if (count <= 0) {
    				tracker.trackEvent(screenTitle, "PopulaZero:"+patientId+":"+AppUtils.getDebugInfo(), androidId, 0);
    			} else {	    	
    				nameField.setText(c.getString(c.getColumnIndexOrThrow("name")));
    				phoneField.setText(c.getString(c.getColumnIndexOrThrow("phone")));
    				balanceField.setText(c.getString(c.getColumnIndexOrThrow("cbal")));
    				currentDateField.setText(topDate);
    	
    				this.photoUri = c.getString(c.getColumnIndexOrThrow("imageuri"));
    				
    				dobAgeField.setText(c.getString(c.getColumnIndexOrThrow("dobage")));
    				String sex = c.getString(c.getColumnIndexOrThrow("sex"));
    				
    				// Any value other than "male", including null, selects the female button here;
    				// onResume instead clears the selection for unknown values.
    				if ("male".equalsIgnoreCase(sex)) {
    					genderGroup.check(R.id.male_radio);
    				} else {
    					genderGroup.check(R.id.female_radio);
    				}
    				emailField.setText(c.getString(c.getColumnIndexOrThrow("email")));
    				addressField.setText(c.getString(c.getColumnIndexOrThrow("address")));
    				homePhoneField.setText(c.getString(c.getColumnIndexOrThrow("hphone")));
    				workPhoneField.setText(c.getString(c.getColumnIndexOrThrow("wphone")));
    				notesField.setText(c.getString(c.getColumnIndexOrThrow("notes")));
    			} 
    			
    			    			
    			// Stored placeholders "null", "", "0" and "0l" (ignoring case) and null are
    			// normalised to "", so later checks only need to test for null or empty.
    			if (photoUri == null 
    					|| "null".equalsIgnoreCase(photoUri) 
    					|| "".equalsIgnoreCase(photoUri) 
    					|| "0".equalsIgnoreCase(photoUri) 
    					|| "0l".equalsIgnoreCase(photoUri) ) {
    				this.photoUri = "";
    			} else  {
    				
    				// A real URI is displayed directly by showPhoto without touching the
    				// preferences.
    				showPhoto();
    			}
    			
    			tracker.trackPageView(screenPath);		
    		}
        } else {
           	//Creating patient        	         	
        	currentDateField.setText(topDate);
        	
			// With photoUri empty, showPhoto falls through to showSmallPhoto. After a fresh start
			// the preferences were just cleared, so nothing is shown; on a recreated screen the
			// reserved small file is shown.
			showPhoto();
        	
			tracker.trackPageView(CopyOfPatientEdit7400.screenPath);
        	
        }

        // Both handlers receive this activity; syncVisit and openPatient below forward the current
        // ids to AppUtils.
        syncVisitBtn.setOnClickListener(new SyncVisitClickListener(this));
        openVisitBtn.setOnClickListener(new OpenVisitClickListener(this));

        Button notesButton = (Button) findViewById(R.id.notes_template_button);
        // Each template button gets its own key string and the one field its chosen text belongs
        // to, along with the shared database, tracker and screen identifiers.
        notesButton.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_PATIENT_NOTES", this.screenTitle, CopyOfPatientEdit7400.screenPath,this, notesField, androidId, patientDb, tracker, androidId));
        
        Button clinicalNotesButton = (Button) findViewById(R.id.clinical_notes_template_button);
        clinicalNotesButton.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_CLINICAL_NOTES", this.screenTitle, CopyOfPatientEdit7400.screenPath,this, clinicalNotesField, androidId, patientDb, tracker, androidId));

        Button medicationButton = (Button) findViewById(R.id.medication_template_button);
        medicationButton.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_MEDICATION", this.screenTitle, CopyOfPatientEdit7400.screenPath,this, medicationField, androidId, patientDb, tracker, androidId));

        Button visitNotesButton = (Button) findViewById(R.id.visit_notes_template_button);
        visitNotesButton.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_VISIT_NOTES", this.screenTitle, CopyOfPatientEdit7400.screenPath,this, visitNotesField, androidId, patientDb, tracker, androidId));        

        // Shared screen setup runs last, after every view has been bound and the data loaded.
        AppUtils.setupScreen(this, CopyOfPatientEdit7400.screenPath, patientDb, tracker, androidId, false);
        AppUtils.finishSetup(this, tracker, screenTitle, patientDb, androidId); 
    } /* end onCreate */

	protected final void viewPhoto() {
		// Nothing happens when there is no photo.
		boolean noPhoto = (this.photoUri == null || "".equalsIgnoreCase(photoUri)) ? true : false;		
	
		if (! noPhoto) {   
			// The stored URI is turned into a file path by AppUtils; a null or empty result is
			// only logged below.
			String filePath = AppUtils.getPathFromUri(this, Uri.parse(photoUri));
			if (filePath != null && ! "".equalsIgnoreCase(filePath)) {
				// The small and full-size files share a name in sibling folders, so swapping the
				// folder name yields the full-size path. For example, with small_photo_dir S and
				// photo_dir P, root/S/a.jpg becomes root/P/a.jpg. String.replace changes every
				// occurrence of S.
				filePath = filePath.replace(getString(R.string.small_photo_dir), this.getString(R.string.photo_dir));
				// A path that still lacks photo_dir after the swap, such as an image from
				// elsewhere, shows an error message instead of opening the viewer.
				if (filePath.contains(this.getString(R.string.photo_dir))) {
					AppUtils.viewImage(new File(filePath), this, screenTitle, tracker, androidId);
				} else {
					AppUtils.showMessage(this, R.string.image_view_error_title, R.string.image_view_error_message);
				}
			} else {
				tracker.trackEvent(screenTitle, "ERR:ImageClik:"+AppUtils.getDebugInfo(), androidId, 0);
			}
        }		
	}



	/**
	 * Reserves a matching pair of files for an imported image, then starts the picker. When
	 * storage is not mounted, only the message is shown and the picker does not start.
	 */
	protected final void preparePhotoFiles() {
		// Everything below needs mounted external storage; any other state only shows a message
		// with the state string.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {			
			// We can read and write the media 
			File sd_dir = Environment.getExternalStorageDirectory();
			// Path layout is external root / storage_root_dir / storage_app_dir /
			// imported_photo_dir / photo_dir or small_photo_dir. takePhoto builds the same layout
			// with camera_photo_dir instead.
			String localphotoDirPath = sd_dir.getAbsolutePath() + File.separator + this.getString(R.string.storage_root_dir) + File.separator + this.getString(R.string.storage_app_dir) + File.separator + getString(R.string.imported_photo_dir) + File.separator + getString(R.string.photo_dir);
			String smallPhotoDirPath  = sd_dir.getAbsolutePath() + File.separator + this.getString(R.string.storage_root_dir) + File.separator + this.getString(R.string.storage_app_dir) + File.separator + getString(R.string.imported_photo_dir) + File.separator + getString(R.string.small_photo_dir);
        	File photoDirFile = new File(localphotoDirPath);
        	File smallPhotoDirFile = new File(smallPhotoDirPath);
        	
        	// mkdirs returns false when the folders already exist; the result is not checked, and
        	// the file creation below reports real failures.
        	photoDirFile.mkdirs();
        	smallPhotoDirFile.mkdirs();
        	
         	// The full-size and small files share one random name, in sibling folders. viewPhoto
         	// depends on this, turning a small path into a full-size path by swapping only the
         	// folder name.
         	String uniqueFileName = UUID.randomUUID() + ".jpg";
         	File localphotoFile = new File(photoDirFile, uniqueFileName);
        	File smallPhotoFile = new File(smallPhotoDirFile, uniqueFileName);
        	
			// paths are kept in shared preferences and read back in onActivityResult
        	this.cameraFilePath = localphotoFile.getAbsolutePath();
        	this.smallCameraFilePath = smallPhotoFile.getAbsolutePath();
			// commit writes synchronously, so both paths are stored before the picker activity
			// takes over.
			SharedPreferences mainPhotoSharedPref = getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
			SharedPreferences.Editor photoSharedPrefEditor = mainPhotoSharedPref.edit();
			photoSharedPrefEditor.putString("MainCameraFilePath", this.cameraFilePath);
			photoSharedPrefEditor.putString("MainCameraFilePathSmall", this.smallCameraFilePath);
			photoSharedPrefEditor.commit();

			// Empty files are created only when absent. An IOException shows an error and logs it,
			// but the picker still starts afterwards.
			try {
				if (!localphotoFile.exists()) {
					localphotoFile.getParentFile().mkdirs();
			    	localphotoFile.createNewFile();
			    } 
				if (!smallPhotoFile.exists()) {
					smallPhotoFile.getParentFile().mkdirs();
			    	smallPhotoFile.createNewFile();
			    } 
			} catch (IOException e) {
				AppUtils.showError(this, R.string.sd_error_title, R.string.sd_error_message, screenTitle, tracker, "3033 - SD ImageFile Exception", androidId);
				tracker.trackEvent(screenTitle, "ERR:SDImage:"+e.getMessage(), androidId, 0);
				tracker.trackEvent(screenTitle, "ERR:SDImage:"+AppUtils.getDebugInfo(), androidId, 0);
			}			
			// onActivityResult handles request code 1 by copying the picked image into
			// cameraFilePath and then calling saveThumbnail.
			AppUtils.startImagePicker(this);
		} else {
			new AlertDialog.Builder(this).setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + state).setCancelable(true).create().show();
		} 

	}    

    /**
     * visitId is null until saveVisit runs or the intent supplies one, and it is forwarded as is.
     */
    protected final void syncVisit() {
    	AppUtils.syncVisit(this, patientId, visitId);
	}

    /**
     * Shows the chosen date and time (weekday, month abbreviation, day, year, 24-hour time)
     * without the ten-minute check that showApptTime applies.
     */
    protected final void showApptDate(){          

    	Calendar c = Calendar.getInstance();
    	c.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
        apptDateView.setText(sdf.format(c.getTime()));
        tracker.trackEvent(screenTitle, "Appt Date", androidId, 0);
    }   

    /**
     * Uses the same ten-minute rule as saveVisit. For example, at 14:00 a choice of 14:05 shows
     * the too-close message, while 14:30 is displayed.
     */
    protected final void showApptTime(){          
 
    	Calendar c = Calendar.getInstance();
    	c.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
        Calendar curCal = Calendar.getInstance();
        long minIntervalMilliSecs = 10 * 60 * 1000;
   
        if (curCal.getTimeInMillis() + minIntervalMilliSecs < c.getTimeInMillis()) {
	        apptDateView.setText(sdf.format(c.getTime()));
	        tracker.trackEvent(screenTitle, "Appt Time", androidId, 0);
        } else {
        	apptDateView.setText(this.getString(R.string.appt_time_too_close));
        }
      
    }       

    @Override
    protected Dialog onCreateDialog(int id) {
       switch (id) {
          case 1:
             
             DatePickerDialog dpg = new DatePickerDialog(this, dateSetListener, year, month, dayOfMonth);
             return dpg;
          case 2:
             // false selects the 12-hour display; the values handed back are still hour of day and
             // minute.
             TimePickerDialog tpg = new TimePickerDialog(this, timeSetListener, hourOfDay, minuteOfHour, false);
             return tpg;   
          default:
          	// Any other id yields no dialog.
          	return null;
       }
    }

    protected final void takePhoto() {
    	// Without a camera, the method returns before any folder, file or preference is touched.
    	if (!AppUtils.hasCamera(this) ) {
			AppUtils.showMessage(this, R.string.no_camera_title, R.string.no_camera_message );
			return;
		}
        
        String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {			
			// We can read and write the media 
			File sd_dir = Environment.getExternalStorageDirectory();
			String localphotoDirPath = sd_dir.getAbsolutePath() + File.separator + this.getString(R.string.storage_root_dir) + File.separator + this.getString(R.string.storage_app_dir) + File.separator + getString(R.string.camera_photo_dir) + File.separator + getString(R.string.photo_dir);
			String smallPhotoDirPath  = sd_dir.getAbsolutePath() + File.separator + this.getString(R.string.storage_root_dir) + File.separator + this.getString(R.string.storage_app_dir) + File.separator + getString(R.string.camera_photo_dir) + File.separator + getString(R.string.small_photo_dir);
        	File photoDirFile = new File(localphotoDirPath);
        	File smallPhotoDirFile = new File(smallPhotoDirPath); 
        	
        	photoDirFile.mkdirs();
        	smallPhotoDirFile.mkdirs();
        	
         	String uniqueFileName = UUID.randomUUID() + ".jpg";
         	File localphotoFile = new File(photoDirFile, uniqueFileName);
        	File smallPhotoFile = new File(smallPhotoDirFile, uniqueFileName);
        	
			// paths are kept in shared preferences and read back in onActivityResult
        	this.cameraFilePath = localphotoFile.getAbsolutePath();
        	this.smallCameraFilePath = smallPhotoFile.getAbsolutePath();
			
			SharedPreferences mainPhotoSharedPref = getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
			SharedPreferences.Editor photoSharedPrefEditor = mainPhotoSharedPref.edit();
			photoSharedPrefEditor.putString("MainCameraFilePath", this.cameraFilePath);
			photoSharedPrefEditor.putString("MainCameraFilePathSmall", this.smallCameraFilePath);
			photoSharedPrefEditor.commit();
			
			try {
				if (!localphotoFile.exists()) {
					localphotoFile.getParentFile().mkdirs();
			    	localphotoFile.createNewFile();
			    } 
				if (!smallPhotoFile.exists()) {
					smallPhotoFile.getParentFile().mkdirs();
			    	smallPhotoFile.createNewFile();
			    } 
			} catch (IOException e) {
				AppUtils.showError(this, R.string.sd_error_title, R.string.sd_error_message, screenTitle, tracker, "3033 - SD Camera Exception", androidId);
				
				tracker.trackEvent(screenTitle, "ERR:SDCam:"+e.getMessage(), androidId, 0);
				tracker.trackEvent(screenTitle, "ERR:SDCam:"+AppUtils.getDebugInfo(), androidId, 0);
			}
			
			// Because EXTRA_OUTPUT names the file, onActivityResult relies on the stored path
			// rather than on data in the returned intent.
			Uri photoFileUri = Uri.fromFile(localphotoFile); // the camera writes the photo here
		

	        
	        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);        			
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
	            	
			// Request code 0 routes the result to the camera case in onActivityResult.
			startActivityForResult(cameraIntent,0); 
			
		
		} else {
			new AlertDialog.Builder(this).setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + state).setCancelable(true).create().show();
		} 
			
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        // The path is reloaded from preferences with the field as the default, so it survives
        // recreation of the activity while the camera or picker was in front.
        SharedPreferences mainPhotoSharedPref = getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
        this.cameraFilePath = mainPhotoSharedPref.getString("MainCameraFilePath", this.cameraFilePath);
        switch(requestCode) { 
        case 0:
        	// A cancelled or failed capture does nothing, and the empty reserved files stay on
        	// disk.
        	if (resultCode == RESULT_OK){  
        		
	        	// A missing path is only logged; no thumbnail is made and the patient is not
	        	// saved.
	        	if (this.cameraFilePath != null && ! "".equalsIgnoreCase(cameraFilePath)) { 
	        		
	        		this.saveThumbnail();
	        	
	        	} else {
	    			tracker.trackEvent(screenTitle, "ERR:PAddNullEmptyPhotoPath" +":"+this.cameraFilePath, androidId, 0);
	    			tracker.trackEvent(screenTitle, "ERR:PAddNullEmptyPhotoPath" +":"+AppUtils.getDebugInfo(), androidId, 0);
	    			
	    		}         	  			
        	} 
        	break; 
        // Imported images arrive under request code 1. The picked file is copied over the reserved
        // full-size file, so both sources end up in the same two-file layout.
        case 1:
        	if (resultCode == RESULT_OK){  
        		if (imageReturnedIntent == null ) {
        			AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, screenTitle, tracker, "PA3044 - Image Error", androidId);
        			tracker.trackEvent(screenTitle, "ERR:ImageAdd:"+AppUtils.getDebugInfo(), androidId, 0);
        		} else {
                    Uri selectedImage = imageReturnedIntent.getData();
                    if (selectedImage == null) {
                    	AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, screenTitle, tracker, "PA3045 - Image Error", androidId);
	     			    tracker.trackEvent(screenTitle, "ERR:ImageAdd:"+AppUtils.getDebugInfo(), androidId, 0);
                    } else {
        				String filePath = AppUtils.getPathFromUri(this, selectedImage);
        				if (filePath != null && ! "".equalsIgnoreCase(filePath)) {
                    		File source = new File(filePath);
                    		// The reserved full-size file is overwritten with the picked image's
                    		// bytes.
                    		File destination = new File(cameraFilePath);                    	
                    		try {
                                if (source.exists()){                            	             
                                    // try-with-resources closes both channels; transferFrom copies
                                    // src.size() bytes starting at position 0.
                                    try (FileChannel src = new FileInputStream(source).getChannel();
                                            FileChannel dst = new FileOutputStream(destination).getChannel()) {
                                        dst.transferFrom(src, 0, src.size());
                                    }
                                } else {
                                	tracker.trackEvent(screenTitle, "1001 -Backup- DB does not exist", androidId, 0);
                                	AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, screenTitle, tracker, "PA3047 - Image Error", androidId);
                                	// This break leaves the switch, skipping saveThumbnail, as
                                	// does the one in the catch below.
                                	break;
                                }
                            } catch (Throwable e) {
                                tracker.trackEvent(screenTitle, "ERR-PatientEdit:" + AppUtils.getDebugInfo(), androidId, 0);
                                AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, screenTitle, tracker, "PA3048 - Image Error", androidId);
                                break;
                            }
            				 // This runs only after the copy succeeded; a missing source or a
            				 // failed copy shows the error above instead.
            				 saveThumbnail();	                   	
        				} else {
        					AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, screenTitle, tracker, "PA3046 - Image Error", androidId);
        					tracker.trackEvent(screenTitle, "ERR:ImageAdd:"+AppUtils.getDebugInfo(), androidId, 0);
        				}
                	} 
        		}         	  
	    	} 
        	break;
        default:       	
        	// Unknown request codes are only logged.
        	tracker.trackEvent(screenTitle, "CAM-OTH-CODE="+resultCode+":"+AppUtils.getDebugInfo(), androidId, 0);
        }
    } 

	/**
	 * Shared end of both photo paths. It writes a 40 by 40 bounded JPEG at quality 70 to the small
	 * file, points photoUri at it and persists the patient.
	 */
	private void saveThumbnail() {
		SharedPreferences mainPhotoSharedPref = getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
		// The small path is reloaded from preferences for the same reason as cameraFilePath in
		// onActivityResult.
		this.smallCameraFilePath = mainPhotoSharedPref.getString("MainCameraFilePathSmall", this.smallCameraFilePath);
		Bitmap thumb = AppUtils.decodeScaledBitmap(this.cameraFilePath, 40, 40);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 70, bos);

		File file = new File(this.smallCameraFilePath);
		// A write failure shows an error and logs it, but the steps after the try still run.
		try (FileOutputStream fo = new FileOutputStream(file)) {
			file.createNewFile();
		    fo.write(bos.toByteArray());
		    fo.flush();
		} catch (IOException  e) {
			AppUtils.showError(this, R.string.sd_error_title, R.string.sd_error_message, screenTitle, tracker, "3033 - SD Camera Exception", androidId);
			tracker.trackEvent(screenTitle, "ERR:SDCam:"+e.getMessage(), androidId, 0);
			tracker.trackEvent(screenTitle, "ERR:SDCam:"+AppUtils.getDebugInfo(), androidId, 0);
		} finally {
			file = null;
			bos = null;
			thumb = null;
		} 

		// showSmallPhoto must come before savePatient, so that photoUri already holds the small
		// file's URI when the row is written.
		showSmallPhoto();
 
		savePatient();
		
		tracker.trackEvent(screenTitle, cameraScreenPath+"_end", androidId, 0);
	}

	private void showPhoto() {
		// An empty photoUri falls back to the small file path from the field or preferences;
		// otherwise the URI is displayed directly.
		if (photoUri == null || "".equalsIgnoreCase(photoUri)) {
			
			showSmallPhoto();
		
		} else {
			Uri uri = Uri.parse(photoUri);
    		if (uri != null) {
    			photoView.setImageURI(uri);
    		}
		} 
	}

	
	/**
	 * Sets photoUri to the file URI of the small image, so the next savePatient stores the
	 * thumbnail location. An empty path is first filled from preferences, which hold the last path
	 * reserved by takePhoto or preparePhotoFiles since this screen was first opened.
	 */
	private void showSmallPhoto() {
		if (smallCameraFilePath == null || "".equalsIgnoreCase(smallCameraFilePath)) {
			SharedPreferences mainPhotoSharedPref = getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
			this.smallCameraFilePath = mainPhotoSharedPref.getString("MainCameraFilePathSmall", this.smallCameraFilePath);
		}
		// With no path in either the field or the preferences, both photoUri and the view are left
		// unchanged.
		if (smallCameraFilePath != null && ! "".equalsIgnoreCase(smallCameraFilePath)) {
			File img = new File(smallCameraFilePath);
			Uri smallPhotoUri = Uri.fromFile(img);
			this.photoUri = smallPhotoUri.toString();
			if (smallPhotoUri != null) {
				photoView.setImageURI(smallPhotoUri);
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.patient_edit, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
 		// AppUtils handles the menu items; when it returns false, the platform's default handling
 		// runs.
 		boolean result = AppUtils.handleMenuItem(this, item, screenPath, patientId, patientDb, tracker, androidId);
        return result ? true : super.onOptionsItemSelected(item);
    }	

 
    protected final void openPatient() {
    	AppUtils.openPatient(this, patientId);
	}

    final void showAlert(int title, String mesg) {
    	AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
    	alertBox.setTitle(title); 
    	alertBox.setCancelable(true); 
    	// The OK button's listener is handed this activity.
    	alertBox.setPositiveButton(R.string.ok, new AlertOkClickListener(this));
    	alertBox.setMessage(mesg); 
    	alertBox.create().show();
    }

    @Override
    protected void onDestroy() {
      	super.onDestroy();
    	// The database, tracker and ad view are handed to AppUtils together after the platform's
    	// own teardown.
    	AppUtils.releaseResources(patientDb, tracker, adView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);      
        // Saving first means a new patient already has an id when "_pid" is written; onCreate
        // reads that key back on recreation.
        savePatient();
        outState.putSerializable("_pid", patientId);
        outState.putSerializable("imageuri", photoUri);
        
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
        // The patient is saved every time the screen leaves the foreground, so edits persist
        // without the save button. For a new patient, the first pause inserts the row and later
        // pauses update it.
        savePatient();
    }    

    @Override
    protected void onResume() {

    	super.onResume();    	   
        // Runs after onCreate and on every return to the screen, reloading the row so edits made
        // elsewhere show up.
        String topDate = Calendar.getInstance().getTime().toLocaleString();
        if  (patientId != null)  {
        	 
        	Cursor c = patientDb.fetchPatient(patientId);
    		this.startManagingCursor(c);
    		
    		if (c == null) {
    			showAlert(R.string.patient_not_found_title, "Patient Not Found");
    			tracker.trackEvent(screenTitle, "NULL CURSOR RESUME", androidId, 0);
    			AppUtils.closeScreen(this);
    			// On a null cursor, the early return skips the final tracker event.
    			return;
    		} else {
    			int count = c.getCount();
    			if (count <= 0) {
    				tracker.trackEvent(screenTitle, "PopulaZeroRes:"+patientId+":"+visitId+":"+AppUtils.getDebugInfo(), androidId, 0);
    			} else {	    	
    				nameField.setText(c.getString(c.getColumnIndexOrThrow("name")));
    				phoneField.setText(c.getString(c.getColumnIndexOrThrow("phone")));
    				balanceField.setText(c.getString(c.getColumnIndexOrThrow("cbal")));
    				currentDateField.setText(topDate);
    				dobAgeField.setText(c.getString(c.getColumnIndexOrThrow("dobage")));
    				String sex = c.getString(c.getColumnIndexOrThrow("sex"));
    				// Three-way mapping: "male" and "female" select their buttons, and any other
    				// value clears the group, which savePatient then stores as an empty string.
    				if ("male".equalsIgnoreCase(sex)) {
    					genderGroup.check(R.id.male_radio);
    				} else if ("female".equalsIgnoreCase(sex)) {
    					genderGroup.check(R.id.female_radio);
    				} else {
    					genderGroup.clearCheck();
    				} 
    				emailField.setText(c.getString(c.getColumnIndexOrThrow("email")));
    				addressField.setText(c.getString(c.getColumnIndexOrThrow("address")));
    				homePhoneField.setText(c.getString(c.getColumnIndexOrThrow("hphone")));
    				workPhoneField.setText(c.getString(c.getColumnIndexOrThrow("wphone")));
    			} 
    			
    		}
        } else {
        	//Creating patient
        	currentDateField.setText(topDate);
        	// Same photo fallback as in onCreate for a patient that has no row yet.
        	showPhoto();
        }
       
		tracker.trackEvent(screenTitle, "EditResumePopulated:"+patientId+":"+visitId+":"+AppUtils.getDebugInfo(), androidId, 0);
    }  

    protected final void savePatient(){
		String name = nameField.getText().toString();
		String phone = phoneField.getText().toString();
		// Stays empty when no gender button is checked.
		String sex = "";
		int radioId = genderGroup.getCheckedRadioButtonId();
		if (R.id.male_radio == radioId ) { //male
			sex = "male";
		} else if ( R.id.female_radio == radioId) {
			sex = "female";		
		}
		String patientAgeDob = dobAgeField.getText().toString();
		String email = emailField.getText().toString();
		String address = addressField.getText().toString();
		String homePhone = homePhoneField.getText().toString();
		String workPhone = workPhoneField.getText().toString();
		String notes = notesField.getText().toString();
		
		// Inserts when there is no id yet; otherwise it updates every field, photoUri included.
		if (patientId == null) {
			long id = patientDb.createPatient(name, phone, photoUri, patientAgeDob, sex, email, address, homePhone, workPhone, notes);
			tracker.trackEvent(screenTitle, "Create Patient-NEVER HERE", androidId, 0);
			// An id of zero or less leaves patientId null, so the next call tries to insert again.
			if (id > 0) {
				patientId = id;
			}
		} else {
			patientDb.updatePatient(patientId, name, phone, photoUri, patientAgeDob, sex, email, address, homePhone, workPhone, notes);
			tracker.trackEvent(screenTitle, "Update Patient DB", androidId, 0);
		}    
	}

	
}
