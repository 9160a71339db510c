/*
 * Runs the add-patient screen, which collects a patient's details, attaches a photo and records a
 * visit with an optional appointment. onCreate binds the views and listeners and takes the patient
 * id from saved state or the launching intent. savePatient creates the row once a name is present
 * and updates it after that; it runs on pause, on state save and after each thumbnail. takePhoto
 * and createPhotoFiles reserve a full-size and thumbnail file pair and mirror the paths in the
 * MainPhotoSharedPref preferences, so onActivityResult and saveThumbnail can recover them if the
 * activity is recreated. The appointment fields are shared by the dialogs, the update methods and
 * saveVisit.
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
import android.provider.Settings.Secure;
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

public class CopyOfPatientAdd7400 extends Activity {
	private static final String TAG = "Add Patient";

	/**
	 * Device id sent with every analytics event and passed to the database factory and screen
	 * helpers; onCreate replaces a null value with "Empty AID".
	 */
	protected String androidId = "";

	/**
	 * Null until a patient row exists. It is filled from saved state, from intent extras or by
	 * createPatient, and it decides whether savePatient creates or updates, whether onResume loads
	 * a row and whether saveVisit stores anything.
	 */
	private Long patientId;
	/**
	 * Set by saveVisit from createVisit and handed to openVisit together with patientId.
	 */
	protected Long visitId;
	private AdView adView;
	private PatientDatabase patientDatabase;
	GoogleAnalyticsTracker analyticsTracker;

	private Button appointmentTimeButton;

	private ImageView photoView;
	private EditText nameField;
	private EditText phoneField;
	
	private EditText clinicalNotesField;
	private EditText medicationField;
	TextView balanceField;
	EditText copayField;
	EditText balanceDueField;
	TextView currentBalanceField;
	private EditText visitDateField;
	
	private EditText addressField;
	private RadioGroup genderGroup;
	private EditText insuranceField;
	private EditText occupationField;
	private EditText ageField;
	private EditText emailField;
	private EditText visitNotesField;
	private EditText templateNotesField;

	private TextView appointmentText;
    private Button appointmentButton;
    /**
     * Appointment date and time parts, seeded with the current time in onCreate and used as the
     * dialogs' starting values and as the stored appointment. month is zero-based, as
     * Calendar.MONTH is.
     */
    int year;
    int month;
    int dayOfMonth;
    int hourOfDay;
    int minuteOfHour;
	/**
	 * Both listeners are built at field initialization with this activity and are handed to the
	 * picker dialogs in onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new AppointmentDateSetListener(this);
	private TimePickerDialog.OnTimeSetListener timeSetListener = new AppointmentTimeSetListener(this);
	
   	/**
   	 * URI string saved with the patient as its image. Empty means no photo. It is filled from the
   	 * database row in onResume or from the thumbnail file in loadThumbnail.
   	 */
   	private String photoUri = "";
   	/**
   	 * Full-size and thumbnail files share one UUID file name in sibling folders. The same paths
   	 * are kept in preferences so they survive the activity being recreated while the camera or
   	 * picker is in front.
   	 */
   	protected String photoPath = "";
   	protected String smallPhotoPath = "";
   	
    @Override
	protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	// ANDROID_ID can come back null, so a fixed text takes its place and the analytics calls
    	// always get a string.
    	androidId = Secure.getString(getBaseContext().getContentResolver(), Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "Empty AID";
		}
		// The tracker has to be started first, because the database factory and the screen setup
		// both take it.
		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		analyticsTracker.start(getString(R.string.analytics_account_id), this);
   		patientDatabase = PatientDatabaseFactory.getDatabase(this, "/addPatientScreen", analyticsTracker, androidId);
        AppUtils.setUpScreen(this, "/addPatientScreen", patientDatabase, analyticsTracker, androidId);

        setContentView(R.layout.add_patient);
        setTitle(R.string.add_patient_title);
        
        Button addPhotoButton = (Button) findViewById(R.id.add_photo_button);
        addPhotoButton.setOnClickListener(new AddPhotoClickListener(this));
        
        Button takePhotoButton = (Button) findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new TakePhotoClickListener(this));
        
        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new SaveClickListener(this));

        photoView = (ImageView) findViewById(R.id.photo_image);
        photoView.setOnClickListener(new PhotoClickListener(this));
        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);
        clinicalNotesField = (EditText) findViewById(R.id.clinical_notes);
        medicationField = (EditText) findViewById(R.id.medication);
        balanceField = (TextView) findViewById(R.id.balance);
        copayField = (EditText) findViewById(R.id.copay);
        balanceDueField = (EditText) findViewById(R.id.balance_due);
        currentBalanceField = (TextView) findViewById(R.id.current_balance);
        visitDateField = (EditText) findViewById(R.id.visit_date);
        
        addressField = (EditText) findViewById(R.id.address);
        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        insuranceField = (EditText) findViewById(R.id.insurance);
        occupationField = (EditText) findViewById(R.id.occupation);
        ageField = (EditText) findViewById(R.id.age);
        emailField = (EditText) findViewById(R.id.email);
        visitNotesField = (EditText) findViewById(R.id.visit_notes);
        templateNotesField = (EditText) findViewById(R.id.template_notes);
        
        // The initial amounts are set before the watcher is attached, so these two setText calls
        // do not trigger it.
        balanceField.setText("000.00");
        currentBalanceField.setText("000.00");
        // One watcher instance is shared by all three amount fields.
        BalanceTextWatcher balanceWatcher = new BalanceTextWatcher(this);
        balanceField.addTextChangedListener(balanceWatcher);
        copayField.addTextChangedListener(balanceWatcher);
        balanceDueField.addTextChangedListener(balanceWatcher);
        
        appointmentText = (TextView) findViewById(R.id.appointment_text);
        appointmentButton = (Button) findViewById(R.id.appointment_date_button);
        // Seeding with the current time makes both picker dialogs open at now. Any later change
        // arrives through the set listeners.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        appointmentButton.setOnClickListener(new AppointmentDateClickListener(this));
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = c.get(Calendar.MINUTE);
        appointmentTimeButton = (Button) findViewById(R.id.appointment_time_button);
        appointmentTimeButton.setOnClickListener(new AppointmentTimeClickListener(this));
        // The visit date defaults to the locale-formatted current time. onResume sets it again for
        // a patient who is not yet saved.
        String presentDate = Calendar.getInstance().getTime().toLocaleString();
        visitDateField.setText(presentDate);
        
        Button clearAppointmentButton = (Button) findViewById(R.id.clear_appointment_button);
        
        // Saved state is checked first, so a recreated screen keeps the id that
        // onSaveInstanceState stored. The intent extras are read only when the bundle has none.
        Long tempPatientId = (icicle == null) ? null : ((Long) icicle.getSerializable("_pid"));
        if (tempPatientId == null) {
            Bundle extras = getIntent().getExtras();
            tempPatientId = extras != null ? extras.getLong("_pid") : null;
        }
        patientId = tempPatientId;
        // A fresh screen drops the photo paths an earlier screen left in preferences; only a
        // recreated screen, whose photo result may still arrive, reads them back.
        if (icicle == null) {
            getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE).edit().clear().commit();
        }
        
        clearAppointmentButton.setOnClickListener(new ClearAppointmentClickListener(this));
        
        // visitNotesField holds the patient notes that savePatient stores. templateNotesField
        // holds the visit notes that saveVisit stores, which is why the visit notes template
        // button fills templateNotesField.
        Button template1Button = (Button) findViewById(R.id.patient_notes_template_button);
        template1Button.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_PATIENT_NOTES", TAG, "/addPatientScreen", this, visitNotesField, androidId, patientDatabase, analyticsTracker, androidId));
        
        Button template2Button = (Button) findViewById(R.id.clinical_notes_template_button);
        template2Button.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_CLINICAL_NOTES", TAG, "/addPatientScreen", this, clinicalNotesField, androidId, patientDatabase, analyticsTracker, androidId));
        
        Button template3Button = (Button) findViewById(R.id.medication_template_button);
        template3Button.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_MEDICATION", TAG, "/addPatientScreen", this, medicationField, androidId, patientDatabase, analyticsTracker, androidId));
        
        Button template4Button = (Button) findViewById(R.id.visit_notes_template_button);
        template4Button.setOnClickListener(new TemplateNotesClickListener("TEMPLATE_VISIT_NOTES", TAG, "/addPatientScreen", this, templateNotesField, androidId, patientDatabase, analyticsTracker, androidId));
	       
        AppUtils.prepareScreen(this, "/addPatientScreen", patientDatabase, analyticsTracker, androidId, false);
		AppUtils.trackUsage(this, analyticsTracker, TAG, patientDatabase, androidId);
		analyticsTracker.trackPageView("/addPatientScreen");
    }
    
    /**
     * photoUri normally points at the thumbnail. Replacing the small-photo folder name with the
     * photo folder name maps it to the full-size file of the same name, so .../small/abc.jpg
     * becomes .../photo/abc.jpg. A path that does not end up in the photo folder shows an error.
     * An empty photoUri does nothing.
     */
    protected final void viewPhoto() {
		boolean isEmptyUri = (photoUri == null || "".equalsIgnoreCase(photoUri)) ? true : false;
		if (!isEmptyUri) {
			Uri imageUri = Uri.parse(photoUri);
			String filePath = AppUtils.getPathFromUri(this, imageUri);
			if (filePath != null && !"".equalsIgnoreCase(filePath)) {
				filePath = filePath.replace(getString(R.string.small_photo_folder), getString(R.string.photo_folder));
				if (filePath.contains(getString(R.string.photo_folder))) {
					File imageFile = new File(filePath);
					AppUtils.viewImage(imageFile, this, TAG, analyticsTracker, androidId);
				} else {
					AppUtils.showMessage(this, R.string.image_view_error_title, R.string.image_view_error_message);
				}
			} else {
				analyticsTracker.trackEvent(TAG, "ERR:ImageClik:" + AppUtils.getErrorDetails(), androidId, 0);
			}
		}
	}
    
    protected final void createPhotoFiles() {
    	// Both photo folders live on external storage. When it is not mounted, only the message is
    	// shown and no paths change.
    	String storageState = Environment.getExternalStorageState();
   		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
   			//Show error message
   			new AlertDialog.Builder(this).setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + storageState).setCancelable(true).create().show();
   		} else {
    		File sdCardDirectory = Environment.getExternalStorageDirectory();
    		String photoDirPath = sdCardDirectory.getAbsolutePath() + File.separator + this.getString(R.string.app_folder) + File.separator + this.getString(R.string.media_folder) + File.separator + this.getString(R.string.image_folder) + File.separator + this.getString(R.string.photo_folder);
    		String photoDirSmallPath = sdCardDirectory.getAbsolutePath() + File.separator + this.getString(R.string.app_folder) + File.separator + this.getString(R.string.media_folder) + File.separator + this.getString(R.string.image_folder) + File.separator + this.getString(R.string.small_photo_folder);
    		File photoDirectory = new File(photoDirPath);
    		File photoDirectorySmall = new File(photoDirSmallPath);

    		// mkdirs creates the whole app, media, image and photo folder chain and does nothing
    		// when it already exists.
    		photoDirectory.mkdirs();
    		photoDirectorySmall.mkdirs();
    		
    		// A random UUID name keeps each photo from overwriting an earlier one. The same name
    		// in both folders lets viewPhoto find the full-size file from the thumbnail path.
    		String filename = UUID.randomUUID() + ".jpg";
    		File photoFile = new File(photoDirectory, filename);
    		File smallPhotoFile = new File(photoDirectorySmall, filename);
    		photoPath = photoFile.getAbsolutePath();
    		smallPhotoPath = smallPhotoFile.getAbsolutePath();
			// Store the photo paths in the preferences
			SharedPreferences prefs = this.getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// These keys are read back in onActivityResult, saveThumbnail and loadThumbnail, which
			// fall back to the fields only when a key is missing.
			ed.putString("MainCameraFilePath", photoPath);
			ed.putString("MainCameraFilePathSmall", smallPhotoPath);
			ed.commit();
    		// createNewFile reserves empty files at both paths. An IOException is reported, but
    		// the picker still starts below.
    		try {
    			if (!photoFile.exists()) {
    				photoFile.getParentFile().mkdirs();
    			  	photoFile.createNewFile();
    			}
    			if (!smallPhotoFile.exists()) {
    				smallPhotoFile.getParentFile().mkdirs();
    				smallPhotoFile.createNewFile();
    			}
    		} catch (IOException io) {
    			AppUtils.showError(this, R.string.sd_card_error_title, R.string.sd_card_error_message, TAG, analyticsTracker, "3033 - SD ImageFile Exception", androidId);
    			analyticsTracker.trackEvent(TAG, "ERR:SDImage:" + io.getMessage(), androidId, 0);
    			analyticsTracker.trackEvent(TAG, "ERR:SDImage:" + AppUtils.getErrorDetails(), androidId, 0);
    		}
			// The picker starts only once the files are reserved, so its result never lands in
			// an earlier photo's path.
			AppUtils.startImagePicker(this);
   		}
	}
    
    /**
     * Both ids may be null here. visitId stays null until saveVisit has stored a visit.
     */
    protected final void openVisit() {
		AppUtils.openVisit(this, patientId, visitId);
	}
    
    /*
     * Sets the appointment text to the selected date and time.
     */
	protected final void updateAppointmentDate() {
		
		Calendar c = Calendar.getInstance();
	    // Calendar.set leaves the seconds and milliseconds at their current values, which the
	    // format below does not show.
	    c.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
	    // Example: 2 March at 14:05 is shown as "Sun, Mar 2, 2025 HH:mm" style text, that is day
	    // name, month name, day, year and 24-hour time. Unlike updateAppointmentTime, no
	    // ten-minute check is made here.
	    SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
	    appointmentText.setText(df.format(c.getTime()));
	    analyticsTracker.trackEvent(TAG, "Appt Date", androidId, 0);
	}
	/*
     * Sets the appointment text to the selected date and time,
     * or to a notice when it is less than ten minutes away.
     */
	protected final void updateAppointmentTime() {
		Calendar c = Calendar.getInstance();
	    c.set(year, month, dayOfMonth, hourOfDay, minuteOfHour);
	    SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy HH:mm");
	    Calendar cp = Calendar.getInstance();
	    // 600000 ms is ten minutes, and the comparison is strict. With now at 14:00, a chosen time
	    // of 14:05 shows the too-soon notice, while 14:11 is formatted and tracked.
	    if (cp.getTimeInMillis()+600000 < c.getTimeInMillis()) {
	    	appointmentText.setText(df.format(c.getTime()));
	    	analyticsTracker.trackEvent(TAG, "Appt Time", androidId, 0);
	    } else {
	    	appointmentText.setText(getString(R.string.appointment_too_soon));
	    }
	   
	}
	/**
	 * onCreateDialog matches these ids. Any other id gets null.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 2;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	   	switch (id) {
	   	case DATE_DIALOG_ID:
	   		dialog = new DatePickerDialog(
	   				this,
	   				dateSetListener,
	                year, month, dayOfMonth);
	   		break;
	    case TIME_DIALOG_ID:
	    	dialog = new TimePickerDialog(
	    			this, 
	    			timeSetListener,
	                hourOfDay, minuteOfHour, false);
	    	break;
	   	}
	   	return dialog;
	}
	

	protected final void takePhoto() {
		// Without a camera, only a message is shown and no files are reserved.
		if (!AppUtils.hasCamera(this)) {
			AppUtils.showMessage(this, R.string.no_camera_title, R.string.no_camera_message);
		} else { 
	    	String storageState = Environment.getExternalStorageState();
	   		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
	   			//Show error message
	   			new AlertDialog.Builder(CopyOfPatientAdd7400.this).setMessage("External Storeage (SD Card) is required.\n\nCurrent state: " + storageState).setCancelable(true).create().show();
	   		} else {
	    		File sdCardDirectory = Environment.getExternalStorageDirectory();
	    		// This is the same layout as createPhotoFiles, but under the camera folder instead
	    		// of the image folder, so camera shots and picked images are kept apart.
	    		String photoDirPath = sdCardDirectory.getAbsolutePath() + File.separator + this.getString(R.string.app_folder) + File.separator + this.getString(R.string.media_folder) + File.separator + this.getString(R.string.camera_folder) + File.separator + this.getString(R.string.photo_folder);
	    		String photoDirSmallPath = sdCardDirectory.getAbsolutePath() + File.separator + this.getString(R.string.app_folder) + File.separator + this.getString(R.string.media_folder) + File.separator + this.getString(R.string.camera_folder) + File.separator + this.getString(R.string.small_photo_folder);
	    		File photoDirectory = new File(photoDirPath);
	    		File photoDirectorySmall = new File(photoDirSmallPath);
	
	    		photoDirectory.mkdirs();
	    		photoDirectorySmall.mkdirs();
	    		
	    		String filename = UUID.randomUUID() + ".jpg";
	    		File photoFile = new File(photoDirectory, filename);
	    		File smallPhotoFile = new File(photoDirectorySmall, filename);
	    		photoPath = photoFile.getAbsolutePath();
	    		smallPhotoPath = smallPhotoFile.getAbsolutePath();
				// Store the camera file paths in the preferences
				SharedPreferences prefs = this.getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// The paths go to preferences before the camera starts, because the activity may
				// be destroyed while the camera app is in front. onActivityResult then recovers
				// them from here.
				ed.putString("MainCameraFilePath", photoPath);
				ed.putString("MainCameraFilePathSmall", smallPhotoPath);
				ed.commit();
	    		try {
	    			if (!photoFile.exists()) {
	    				photoFile.getParentFile().mkdirs();
	    			  	photoFile.createNewFile();
	    			}
	    			if (!smallPhotoFile.exists()) {
	    				smallPhotoFile.getParentFile().mkdirs();
	    				smallPhotoFile.createNewFile();
	    			}
	    		} catch (IOException io) {
	    			AppUtils.showError(this, R.string.sd_card_error_title, R.string.sd_card_error_message, TAG, analyticsTracker, "3033 - SD Camera Exception", androidId);
	    			analyticsTracker.trackEvent(TAG, "ERR:SDCam:" + io.getMessage(), androidId, 0);
	    			analyticsTracker.trackEvent(TAG, "ERR:SDCam:" + AppUtils.getErrorDetails(), androidId, 0);
	    		}
	    		// EXTRA_OUTPUT asks the camera app to write the full-size image straight into the
	    		// reserved photoFile, so the camera branch in onActivityResult needs no copy
	    		// before the thumbnail step.
	    		Uri photoUriForCamera = Uri.fromFile(photoFile);
	    		Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            startCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUriForCamera);
	            // request code 0: photo taken with the camera
	            startActivityForResult(startCamera, 0);
	   		}
		}
	}

	@Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   	// The preference value wins over the field, because the field is empty if the activity was
	   	// recreated while the other app ran. Only photoPath is read here, and saveThumbnail reads
	   	// the thumbnail path.
	   	SharedPreferences readPrefs = this.getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
   		photoPath = readPrefs.getString("MainCameraFilePath", photoPath);
   		switch (requestCode) {
		case 0: // photo taken with the camera
			if (resultCode == Activity.RESULT_OK) {
				// With no recorded path there is nothing to scale, so the result is only tracked.
				if (photoPath == null || "".equalsIgnoreCase(photoPath)) {
					analyticsTracker.trackEvent(TAG, "ERR:PAddNullEmptyPhotoPath:" + photoPath, androidId, 0);
					analyticsTracker.trackEvent(TAG, "ERR:PAddNullEmptyPhotoPath:" + AppUtils.getErrorDetails(), androidId, 0);
				} else {
					// Make the thumbnail here
					saveThumbnail();
				}
			}
			break;
		case 1: // image picked from the device
        	if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri imageUri = data.getData();
					if (imageUri == null) {
						AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, TAG, analyticsTracker, "PA3045 - Image Error", androidId);
						analyticsTracker.trackEvent(TAG, "ERR:ImageAdd:" + AppUtils.getErrorDetails(), androidId, 0);
					} else {
						// The picked content URI is turned into a file path so the image can be
						// copied byte for byte into the reserved photoPath. This keeps the app's
						// own copy apart from the original.
						String filePath = AppUtils.getPathFromUri(this, imageUri);
						if (filePath != null && !"".equalsIgnoreCase(filePath)) {
							File sourceFile = new File(filePath);
							File destFile = new File(photoPath);
							try {
								// If the source is missing or the copy fails, the error is shown
								// and no thumbnail is made.
								if (sourceFile.exists()) {
									try (FileChannel src = new FileInputStream(sourceFile).getChannel();
											FileChannel dst = new FileOutputStream(destFile).getChannel()) {
										dst.transferFrom(src, 0, src.size()); // copy the picked image to the photo path
									}
								} else {
									analyticsTracker.trackEvent(TAG, "1001 -Backup- DB does not exist", androidId, 0);
									AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, TAG, analyticsTracker, "PA3047 - Image Error", androidId);
									break;
								}
							} catch (Throwable e) {
								analyticsTracker.trackEvent(TAG, "ERR-PatientAdd:" + AppUtils.getErrorDetails(), androidId, 0);
								AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, TAG, analyticsTracker, "PA3048 - Image Error", androidId);
								break;
							}
							// This runs only after the copy succeeded.
							saveThumbnail();
						} else {
							AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, TAG, analyticsTracker, "PA3046 - Image Error", androidId);
							analyticsTracker.trackEvent(TAG, "ERR:ImageAdd:" + AppUtils.getErrorDetails(), androidId, 0);
						}
					}
				} else {
					AppUtils.showError(this, R.string.image_error_title, R.string.image_error_message, TAG, analyticsTracker, "PA3044 - Image Error", androidId);
					analyticsTracker.trackEvent(TAG, "ERR:ImageAdd:" + AppUtils.getErrorDetails(), androidId, 0);
				}
			}	
			break;
		default:
			// Any other request code is only tracked, together with its result code.
			analyticsTracker.trackEvent(TAG, "CAM-OTH-CODE=" + resultCode + ":" + AppUtils.getErrorDetails(), androidId, 0);
			break;
		}
	}
   	/**
   	 * Runs only after the full-size image is at photoPath, from the camera itself or from the copy
   	 * above.
   	 */
   	private void saveThumbnail() {
		SharedPreferences readPrefs = this.getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
		// The thumbnail path is recovered the same way as photoPath, so a recreated activity
		// writes to the file reserved before the camera or picker started.
		smallPhotoPath = readPrefs.getString("MainCameraFilePathSmall", smallPhotoPath);
		// Generate Thumbnail
		int THUMBNAIL_SIZE = 40;
		// The image is scaled to fit a 40 by 40 box and then JPEG-encoded at quality 70 into
		// memory before it is written.
		Bitmap ThumbImage = AppUtils.loadScaledBitmap(photoPath, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ThumbImage.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
		
		File f = new File(smallPhotoPath);
		// The stream overwrites the empty file that was reserved at smallPhotoPath.
		try (FileOutputStream fo = new FileOutputStream(f)) {
			f.createNewFile();
			fo.write(bytes.toByteArray());
			fo.flush();
		} catch (IOException io) {
			AppUtils.showError(this, R.string.sd_card_error_title, R.string.sd_card_error_message, TAG, analyticsTracker, "3033 - SD Camera Exception", androidId);
			analyticsTracker.trackEvent(TAG, "ERR:SDCam:" + io.getMessage(), androidId, 0);
			analyticsTracker.trackEvent(TAG, "ERR:SDCam:" + AppUtils.getErrorDetails(), androidId, 0);
		}
		// Show the thumbnail here
		loadThumbnail();
		savePatient();
		analyticsTracker.trackEvent(TAG, "/addPatientScreenCamera_end", androidId, 0);
	}
    
	/**
	 * A stored URI is shown directly. Otherwise the thumbnail is looked up from the path or
	 * preferences.
	 */
	private void showPhoto() {
		boolean isEmptyUri = (photoUri == null || "".equalsIgnoreCase(photoUri)) ? true : false;
		if (!isEmptyUri) {
			Uri imageUri = Uri.parse(photoUri);
			if (imageUri != null) {
				photoView.setImageURI(imageUri);
			}
		} else {
			loadThumbnail();
		}
	}
	private void loadThumbnail() {
		// An empty field falls back to the preferences, which covers a recreated activity after a
		// camera or picker result.
		boolean isEmptyPhotoPath = (smallPhotoPath == null || "".equalsIgnoreCase(smallPhotoPath)) ? true : false;
		if (isEmptyPhotoPath) {
			SharedPreferences readPrefs = this.getSharedPreferences("MainPhotoSharedPref", MODE_PRIVATE);
			smallPhotoPath = readPrefs.getString("MainCameraFilePathSmall", smallPhotoPath);
		}
		isEmptyPhotoPath = (smallPhotoPath == null || "".equalsIgnoreCase(smallPhotoPath)) ? true : false;
		if (!isEmptyPhotoPath)  {
    		File f = new File(smallPhotoPath);
		    Uri imageUri = Uri.fromFile(f);
		    // photoUri becomes a file URI of the thumbnail. This is the value savePatient stores
		    // and viewPhoto maps back to the full-size file.
		    photoUri =  imageUri.toString();
			if (imageUri != null) {
				photoView.setImageURI(imageUri);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_patient, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that AppUtils.handleMenuItem does not handle go to the default handling.
		if (AppUtils.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database, tracker and ad view are released only after the framework's own teardown.
		AppUtils.cleanUp(patientDatabase, analyticsTracker, adView);
	}
	/**
	 * Nothing is stored unless patientId is set, so a visit needs a patient that savePatient has
	 * already created.
	 */
	protected final void saveVisit() {
    	
        String clinicalNotes = clinicalNotesField.getText().toString();
        String medication = medicationField.getText().toString();
        String balance = balanceField.getText().toString();
        String copay = copayField.getText().toString();
        String balanceDue = balanceDueField.getText().toString();
        String currentBalance = currentBalanceField.getText().toString();
        String date = visitDateField.getText().toString();
        String visitNotes = templateNotesField.getText().toString();
        Float floatBal = new Float(0.0);
        
        // A blank amount becomes "0.0". The amounts go to the database as strings, and only
        // currentBalance is parsed.
        if ("".equals(balance.trim())) { balance = "0.0"; }
        if ("".equals(copay.trim())) { copay = "0.0"; }
        if ("".equals(balanceDue.trim())) { balanceDue = "0.0"; }
        if ("".equals(currentBalance.trim())) { currentBalance = "0.0"; }
        try {
        	// This value is only the analytics value. intValue truncates it, so "12.75" is sent as
        	// 12, and a parse failure leaves 0.
        	floatBal = new Float(currentBalance);
        } catch (NumberFormatException nfe) {
        	analyticsTracker.trackEvent(TAG, "cur bal NFE", androidId, 0);
        }
        analyticsTracker.trackEvent(TAG, "current bal", androidId, floatBal.intValue());
     		
	  	// The locals let a too-close appointment be stored as zeros without clearing the date and
	  	// time fields shown on screen.
	  	int myMonth = month;
	  	int myDayOfMonth = dayOfMonth;
	  	int myYear = year;
	  	int myHourOfDay = hourOfDay;
	  	int myMinuteOfHour = minuteOfHour;
	  	
        if (patientId != null) { // Save visit for existing patient
       	  	Calendar c = Calendar.getInstance();
			c.set(myYear, myMonth, myDayOfMonth, myHourOfDay, myMinuteOfHour);
			Calendar cp = Calendar.getInstance();
			// This is the same ten-minute rule as updateAppointmentTime. A later time adds an
			// appointment with the name, phone and patient notes. A time within ten minutes stores
			// all five parts as 0, meaning no appointment.
			if (cp.getTimeInMillis()+600000 < c.getTimeInMillis()) {
				AppUtils.addAppointment(this, TAG, analyticsTracker, androidId, myMonth, myDayOfMonth, myYear, myHourOfDay, myMinuteOfHour, this.nameField.getText().toString(), this.phoneField.getText().toString(), this.visitNotesField.getText().toString());
			} else {
				myMonth = 0; myDayOfMonth = 0; myYear = 0; myHourOfDay = 0; myMinuteOfHour = 0;
				analyticsTracker.trackEvent(TAG, "Too Close Appt Time", androidId, 0);
			}	
			visitId = patientDatabase.createVisit(patientId, clinicalNotes, medication, balance, copay, balanceDue, currentBalance, myMonth, myDayOfMonth, myYear, myHourOfDay, myMinuteOfHour, visitNotes);
           
           analyticsTracker.trackEvent(TAG, "New Patient Visit DB", androidId, 0);
           AppUtils.afterVisitSaved(this, "/addPatientScreen", analyticsTracker, androidId);
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving first gives a new patient with a name its id, which then goes into the bundle for
        // onCreate to read back as "_pid".
        super.onSaveInstanceState(outState);
        savePatient();
        outState.putSerializable("_pid", patientId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the entered fields are written to the
        // database.
        savePatient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String presentDate = Calendar.getInstance().getTime().toLocaleString();        
        if (patientId != null) {
             // startManagingCursor ties the cursor to the activity lifecycle. A null cursor shows
             // an error and closes the screen before any field is touched.
             Cursor patient = patientDatabase.fetchPatient(patientId);
             startManagingCursor(patient);
             if (patient == null) {
               AppUtils.showErrorMessage(this, R.string.patient_error_title, "Patient Add Error");
               analyticsTracker.trackEvent(TAG, "NULL CURSOR", androidId, 0);
               AppUtils.closeScreen(this);
               return;
             } else {
	              // When the patient has no rows, the event is tracked and the fields keep what is
	              // already entered.
	              if (patient.getCount() <= 0 ) {
	            	  analyticsTracker.trackEvent(TAG, "PopulaZero:" + patientId + ":" + AppUtils.getErrorDetails(), androidId, 0);
	              } else {
	            	nameField.setText(patient.getString(patient.getColumnIndexOrThrow("name")));
	 	            phoneField.setText(patient.getString(patient.getColumnIndexOrThrow("phone")));
	 	            photoUri = patient.getString(patient.getColumnIndexOrThrow("imageuri"));            
	              }          
		          // Any of these values counts as no photo and is normalised to "", which stops
		          // showPhoto from parsing a placeholder as a URI.
		          if (photoUri == null || "null".equalsIgnoreCase(photoUri) 
		        		  || "".equalsIgnoreCase(photoUri)
		        		  || "0".equalsIgnoreCase(photoUri)
		        		  || "0l".equalsIgnoreCase(photoUri)) {
		        	  photoUri = ""; 
		          } else {
		        	  showPhoto();
		          }
             }
             
        } else {
        	// Without a patient id, the photo can come only from preferences, so showPhoto falls
        	// through to loadThumbnail.
        	visitDateField.setText(presentDate);
        	showPhoto();
        	analyticsTracker.trackEvent(TAG, "AddResumePopulated:URIFromPref" + patientId, androidId, 0);
        }
        analyticsTracker.trackEvent(TAG, "AddResumePopulated:" + patientId, androidId, 0);
    }

    final void savePatient() {
    	
        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        // No checked button, or any button other than male or female, leaves gender as "".
        int genderId = genderGroup.getCheckedRadioButtonId();
        String gender = "";
        if (R.id.male == genderId) {
        	gender = "male";
        } else if (R.id.female == genderId) {
        	gender = "female";
        }
        String address = addressField.getText().toString();
        String insurance = insuranceField.getText().toString();
        String occupation = occupationField.getText().toString();
        String age = ageField.getText().toString();
        String email = emailField.getText().toString();
        String notes = visitNotesField.getText().toString();
        
        // A patient is created only once a non-blank name exists. If createPatient returns 0 or
        // less, patientId stays null and the next call tries to create again.
        if (patientId == null && name != null && name.trim().length() > 0) {
          long id = patientDatabase.createPatient(name, phone, photoUri, age, gender, email, address, insurance, occupation, notes);
          analyticsTracker.trackEvent(TAG, "New Patient DB", androidId, 0);
          if (id > 0) {
              patientId = id;
          }
        } else if (patientId != null) {
          // Once an id exists, every call rewrites all fields, a blank name included.
          patientDatabase.updatePatient(patientId.longValue(), name, phone, photoUri, age, gender, email, address, insurance, occupation, notes);
          analyticsTracker.trackEvent(TAG, "Update Patient DB", androidId, 0);
        }
    }
}
