/*
 * Collects the vehicle owner's name, contact details, preferences and comment, validates them, and
 * submits an appointment with photo attachments to Parse before opening the appointment details
 * screen. nextClicked validates the form, stores the owner locally as JSON and shows a progress
 * dialog. It then either reuses the newest appointment of this installation through
 * getParseAppointmentAndSubmitPhotos, or saves a new owner and appointment through
 * createVehicleOwnerAndAppointmentOnParse; both paths end in performPhotosSubmission. That method
 * gathers the damage viewer files and photos that exist and hands them to uploadFile, which
 * uploads them one at a time through nested save callbacks, using shared counters to drive the
 * progress bar. A shared preference flag, "parseAppointmentExists", records whether an appointment
 * is on the server and decides which path the next submit takes.
 */
package com.solbedor.gtdsmaacoandroid.activities.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.damageviewer.PluginActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.NotificationUtils;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Overrides hideProgress from BaseActivity so the dialog reference kept here is cleared each time
 * the dialog is closed.
 */
public class UserInformationActivity extends BaseActivity {
    /**
     * Request code for the app settings screen; onActivityResult matches it to refresh the notify
     * box and retry the submit.
     */
    private static final int REQUEST_SETTINGS = 100;
    /**
     * Appointment type value treated as cancelled: a cancelled newest appointment is never reused,
     * and cancelled appointments are excluded when attachments are moved. New appointments are
     * created with type 0, so they never match it.
     */
    public static int CANCELLED_APPT_TYPE = 2;

    private EditText etName, etPhoneNumber, etEmail, etComment;
    private CheckBox cbPhone, cbEmail, cbPromotions, cbNotify;
    /**
     * Copied from the globally selected date in onCreate and refilled from it again in the owner
     * save callback if still null; a null date means no date field is written and no notification
     * is scheduled.
     */
    private Date appointmentDate;
    private Shop shopObj;
    /**
     * Current progress dialog, or null when none is open; hideProgress always resets it to null,
     * and the upload callback checks for null to recreate it.
     */
    private ProgressDialog progress;
    /**
     * Counters shared by the upload callbacks: uploadedFileCount counts attachments saved in this
     * run, totalFileCount is fixed before the first upload, and progressValue is the percentage
     * shown.
     */
    private int uploadedFileCount;
    private int totalFileCount;
    private int progressValue;
    private List<String> filesUploaded;
    /**
     * Holds the notification-settings dialog so its own button listeners and onActivityResult can
     * dismiss it.
     */
    private AlertDialog alertDialog;
    private View rootView;
    /**
     * True while the soft keyboard is judged open; recomputed on every global layout pass and on
     * every touch of the root layout.
     */
    private boolean wasOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_information_activity);

        // Records the screen-load metric before any views are looked up.
        GTDUtility.saveMetrics(getString(R.string.pm_userinformationscreenload));

        cbPhone = (CheckBox) findViewById(R.id.cbPhone);
        cbEmail = (CheckBox) findViewById(R.id.cbEmail);
        cbNotify = (CheckBox) findViewById(R.id.cbNotify);
        cbPromotions = (CheckBox) findViewById(R.id.cbPromotions);

        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etName = (EditText) findViewById(R.id.etName);
        etComment = (EditText) findViewById(R.id.etComment);

        // Shop and date come from global state set by earlier screens; shopObj must be non-null by
        // the time the owner save callback looks the shop up by its object ID.
        this.shopObj = GlobalVariables.currentShop;
        this.appointmentDate = GlobalVariables.selectedDate;
        
        this.filesUploaded = new ArrayList<String>();

        //links
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserInformationActivity.this.onBackPressed();
            }
        });

        // The two contact boxes keep at least one of them ticked: unticking phone ticks email, and
        // unticking email ticks phone. The forced box then fires its own listener with isChecked
        // true, which changes nothing, so the pair cannot loop.
        cbPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    cbEmail.setChecked(true);
                }
            }
        });

        cbEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    cbPhone.setChecked(true);
                }
            }
        });


        // Inserts separators while the user types; isValidPhoneNumber counts only digits, so the
        // inserted characters do not affect validation.
        etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        rootView = findViewById(R.id.rlUserInfo); // The main activity layout
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        final Rect r = new Rect();

        // Judges the keyboard open when the root view is more than 100 pixels taller than the
        // visible display frame. For example a root height of 1920 and a visible frame from 0 to
        // 1100 gives 820, so the bottom button is hidden; when the difference falls to 100 or less
        // it shows again. The same Rect is reused by the touch listener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                wasOpened = heightDiff > 100;

                if (wasOpened) {
                    findViewById(R.id.button).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.button).setVisibility(View.VISIBLE);
                }

            }
        });

        // Repeats the same height test on each touch and, when the keyboard seems open, hides it
        // using the phone field's window token, which belongs to this same window. Returning false
        // leaves the touch to be handled by other views as usual.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                wasOpened = heightDiff > 100;

                if (wasOpened) {
                    InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Handler for the next button; onActivityResult also calls it with null, so the view argument
     * is never read. The checks run in order and the first failing one shows its alert and
     * returns, so a click shows at most one alert.
     */
    public void nextClicked(View view) {

        //basic validation.


        if (!GTDUtility.isNetworkAvailable(this)) {
            GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message), getString(R.string.alert_close));
            return;
        }

        // The name must contain at least one non-space character; the other fields are not
        // trimmed, so a phone made only of spaces passes the empty test and then fails the digit
        // count.
        if (etName.getText().toString().trim().equalsIgnoreCase("")) {
            GTDUtility.showSimpleAlert(this, getString(R.string.name_alert_title), getString(R.string.name_alert_message), getString(R.string.alert_button_close));
            return;
        } else if (cbPhone.isChecked() && etPhoneNumber.getText().toString().equalsIgnoreCase("")) {
            GTDUtility.showSimpleAlert(this, getString(R.string.phone_required_title), getString(R.string.phone_required_message), getString(R.string.alert_button_close));
            return;
        } else if (cbPhone.isChecked() && !isValidPhoneNumber(etPhoneNumber.getText().toString())) {
            GTDUtility.showSimpleAlert(this, getString(R.string.phone_alert_title), getString(R.string.phone_alert_message), getString(R.string.alert_button_close));
            return;
        } else if (!etPhoneNumber.getText().toString().equalsIgnoreCase("") && !isValidPhoneNumber(etPhoneNumber.getText().toString())) {
            GTDUtility.showSimpleAlert(this, getString(R.string.phone_alert_title), getString(R.string.phone_alert_message), getString(R.string.alert_button_close));
            return;
        } else if (cbEmail.isChecked() && etEmail.getText().toString().equalsIgnoreCase("")) {
            GTDUtility.showSimpleAlert(this, getString(R.string.email_required_title), getString(R.string.email_required_message), getString(R.string.alert_button_close));
            return;
        } else if (cbEmail.isChecked() && !isValidEmail(etEmail.getText())) {
            GTDUtility.showSimpleAlert(this, getString(R.string.email_alert_title), getString(R.string.email_alert_message), getString(R.string.alert_button_close));
            return;
        } else if (!etEmail.getText().toString().equalsIgnoreCase("") && !isValidEmail(etEmail.getText())) {
            GTDUtility.showSimpleAlert(this, getString(R.string.email_alert_title), getString(R.string.email_alert_message), getString(R.string.alert_button_close));
            return;
        }else if(!NotificationUtils.isNotificationEnabled(this)&&cbNotify.isChecked()){
            alertDialog=GTDUtility.showSimpleAlertWithListener(this, getString(R.string.show_notification_settings_off), getString(R.string.turn_notify_settings_on), getString(R.string.notification_settings), getString(R.string.alert_button_no), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI with this app's name opens the app's own details page in
                    // system settings.
                    Uri uri = Uri.fromParts("package",
                            getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cbNotify.setChecked(false);

                    alertDialog.dismiss();
                }
            });
            return;
        }
        GTDUtility.saveMetrics(getString(R.string.pm_userinformationnextbuttonclicked));

        // The owner is stored before any network call so it survives a failed upload;
        // createVehicleOwnerAndAppointmentOnParse later builds and stores the same DTO again.
        VehicleOwnerDTO ownerDTO = new VehicleOwnerDTO();
        ownerDTO.setVehicleOwner(etName.getText().toString());

        if (!etPhoneNumber.getText().toString().equalsIgnoreCase("")) {
            ownerDTO.setContactPhone(etPhoneNumber.getText().toString());
        }

        if (!etEmail.getText().toString().equalsIgnoreCase("")) {
            ownerDTO.setContactEmail(etEmail.getText().toString());
        }

        ownerDTO.setNotifyUser(cbNotify.isChecked());

        // The owner is kept locally as Gson JSON of the DTO; fields left unset, such as an empty
        // phone or email, are simply absent from it.
        GlobalVariables.setUserInformation(this, new Gson().toJson(ownerDTO));
        //show progress.
        showHorizontalProgress(this, getString(R.string.user_info_submitting),100,0 );

        // Set by earlier submits. True takes the path that re-reads the newest appointment from
        // the server, which can still fall back to creating a new one when that appointment is
        // cancelled or past.
        if (SharedPrefUtil.getBooleanValue(this, "parseAppointmentExists")) {
            Log.d("MaacoAndroid", "MaacoAndroidAppointment using previous appointment.");
            // Get the last appointment for current installation ID and use that.
            getParseAppointmentAndSubmitPhotos();

        } else {
            Log.d("MaacoAndroid", "MaacoAndroidAppointment creating new appointment.");
            // Create new appointment.
            createVehicleOwnerAndAppointmentOnParse();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from settings the old dialog is closed, the notify box is set to whether
        // notifications are now enabled, and the submit is retried. If they are still off, notify
        // is unticked, so the notify check passes and the submission goes ahead.
        if (REQUEST_SETTINGS == requestCode) {
            if (alertDialog!=null)
            alertDialog.dismiss();

            cbNotify.setChecked(NotificationUtils.isNotificationEnabled(this));

            nextClicked(null);

        }
    }

    /**
     * Null or empty text is rejected before the pattern is applied; matches() requires the whole
     * text, not a part of it, to fit the platform email pattern.
     */
    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public boolean isValidPhoneNumber(String target) {
        //10 digits or 11 digits starting with 1
        int count = 0;
        // Counts digits only, so separators are ignored. "(555) 123-4567" has 10 digits and is
        // valid; "1 555 123 4567" has 11 digits starting with 1 and is valid; "+1 555 123 4567"
        // also has 11 digits but starts with '+', so it fails; 12 digits always fail.
        for (int i = 0, len = target.length(); i < len; i++) {
            if (Character.isDigit(target.charAt(i))) {
                count++;
            }
        }
        // charAt(0) is reached only when count is 11, so the string cannot be empty there; an
        // empty string gives count 0 and returns false.
        if ((count == 11 && target.charAt(0) == '1') || count == 10) {
            return true;
        }
        return false;
    }


    /**
     * Saves the owner first; only in its callback is the appointment built, pointing to that owner
     * and the shop, and only after the appointment save succeeds is it passed to
     * performPhotosSubmission. A preferred-shop record is saved alongside without being waited on.
     */
    public void createVehicleOwnerAndAppointmentOnParse() {
        //We build parse objects

        //step 1, we create and save vehicle owner.
        final ParseObject vehicleOwnerObj = ParseObject.create(getString(R.string.pf_vehicle_owner_key));
        
        final VehicleOwnerDTO ownerDTO = new VehicleOwnerDTO();
        ownerDTO.setVehicleOwner(etName.getText().toString());
        vehicleOwnerObj.put(getString(R.string.pf_name_key), etName.getText().toString());

        // The phone is trimmed here before the empty test, while nextClicked does not trim it.
        if (!etPhoneNumber.getText().toString().trim().equalsIgnoreCase("")) {
            vehicleOwnerObj.put(getString(R.string.pf_shop_phone_key), etPhoneNumber.getText().toString());
            ownerDTO.setContactPhone(etPhoneNumber.getText().toString());
        }

        if (!etEmail.getText().toString().equalsIgnoreCase("")) {
            vehicleOwnerObj.put(getString(R.string.pf_email_key), etEmail.getText().toString());
            ownerDTO.setContactEmail(etEmail.getText().toString());

            // If the promotion is opt-in, save it.
            if (cbPromotions.isChecked()){
            	Log.d("MaacoAndroid", "MaacoAndroid: saving contact email for marketing.");
            	ParseObject marketingContactObj = ParseObject.create("MarketingContact");
            	marketingContactObj.put("email", etEmail.getText().toString());
            	try {
            		marketingContactObj.save();
            	} catch (Exception ex) {
            		// fail silently.
            		Log.d("MaacoAndroid", "Exception when saving marketing contact: "+ ex.getMessage());
            	}
            }
        }

        ownerDTO.setNotifyUser(cbNotify.isChecked());
        
        GlobalVariables.setUserInformation(this, new Gson().toJson(ownerDTO));

        if (!etComment.getText().toString().equalsIgnoreCase("")) {
            vehicleOwnerObj.put(getString(R.string.pf_zalbero_comment_key), etComment.getText().toString());
        }

        // Both contact flags are always written as booleans, whether or not the matching field was
        // filled.
        vehicleOwnerObj.put(getString(R.string.pf_contact_by_phone_key), cbPhone.isChecked());
        vehicleOwnerObj.put(getString(R.string.pf_contact_by_email_key), cbEmail.isChecked());

        vehicleOwnerObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    //create the appointment.
                    final ParseObject appointmentObj = ParseObject.create(getString(R.string.pf_appointment_class));

                    // The date is written as text in the resource format in the device's time
                    // zone; hasAppointmentDatePassed parses it back with the same format.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(getString(R.string.appointment_date_time_format_big), Locale.US);
                    dateFormatter.setTimeZone(TimeZone.getDefault());

                    if (appointmentDate == null) {
                        appointmentDate = GlobalVariables.selectedDate;
                    }

                    if (appointmentDate != null) {
                        appointmentObj.put(getString(R.string.pf_appointment_date), dateFormatter.format(appointmentDate));
                    }

                    SimpleDateFormat timeFormatter = new SimpleDateFormat(getString(R.string.appointment_time_format), Locale.US);

                    // Computed once here and captured by the appointment save callback for the
                    // reminder; null when no date is known.
                    final String timeStr = appointmentDate != null ? timeFormatter.format(appointmentDate) : null;

                    //get the object
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(getString(R.string.pf_shop_class));

                    ParseObject currentShop = null;

                    try {
                        // get() blocks until the shop is fetched; any exception leaves currentShop
                        // null, which ends the submission with the connection alert even though
                        // the owner is already saved.
                        currentShop = query.get(shopObj.getObjectIDStr());
                    } catch (Exception ex) {
                        Log.d("MaacoAndroid", "MaacoAndroid: Exception when querying for current shop.");
                    }

                    if (currentShop == null) {
                        hideProgress();
                        displayInternetConnectionAlert();
                    } else {
                        appointmentObj.put(getString(R.string.pf_shop_id), currentShop);
                        // New appointments use type 0, so they never match CANCELLED_APPT_TYPE.
                        appointmentObj.put(getString(R.string.pf_appointment_type), 0);
                        appointmentObj.put(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());

                        // All three email flags start true; the final step of
                        // performPhotosSubmission or uploadFile sets them to false and saves the
                        // appointment again.
                        appointmentObj.put(getString(R.string.pf_sent_email_to_vo_key), true);
                        appointmentObj.put(getString(R.string.pf_sent_email_to_shop_key), true);
                        appointmentObj.put(getString(R.string.pf_sent_email_to_corporate_key), true);
                        appointmentObj.put(getString(R.string.pf_opt_in_marketing_key), cbPromotions.isChecked());

                        appointmentObj.put(getString(R.string.pf_vehicle_owner_id_key), vehicleOwnerObj);

                        //Also add current shop as preferred shop.
                        ParseObject preferredShop = new ParseObject(getString(R.string.pf_preferred_shop_class));
                        preferredShop.put(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
                        preferredShop.put(getString(R.string.pf_shop_id), currentShop);
                        preferredShop.put(getString(R.string.pf_is_preferred_key), true);
                        preferredShop.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    GlobalVariables.setPreferredShop(UserInformationActivity.this, GlobalVariables.currentShop);
                                }
                            }
                        });

                        appointmentObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // On success the appointment becomes the global parseAppointment,
                                // a reminder is scheduled when a date is known, and the flag is
                                // set so the next submit can reuse this appointment.
                                if (e == null) {
                                    // Save the appointment object globally.
                                    GlobalVariables.parseAppointment = appointmentObj;

                                	// Appointment is created. Now we have to save the appointment notification.
                                	if (appointmentDate != null)
                                		GTDUtility.setAppointmentNotification(UserInformationActivity.this, shopObj.getName(), timeStr, appointmentDate.getTime());
                                	
                                	// Appointment exists.
                                	
                                	SharedPrefUtil.putValues(UserInformationActivity.this, "parseAppointmentExists", true);
                                	
                                    performPhotosSubmission(appointmentObj);

                                } else {
                                	Log.d("MaacoAndroid", "MaacoAndroid: Failed to save appointment to Parse.");

                                    // Appointment does not exist.
                                	SharedPrefUtil.putValues(UserInformationActivity.this, "parseAppointmentExists", false);
                                	
                                    hideProgress();
                                    displayInternetConnectionAlert();
                                }
                            }
                        });
                    }

                } else {
                    Log.d("MaacoAndroid", "MaacoAndroid: Failed to save vehicle owner to Parse.");

                    hideProgress();
                    displayInternetConnectionAlert();
                }
            }
        });
    }

    /**
     * Scans the two name lists twice: the first pass counts the files that exist to size the
     * array, the second fills it, with damage viewer files first and photos after. For example, 2
     * damage files and 4 photos present give fileCount 6, with damage files at indices 0 and 1 and
     * photos at 2 to 5.
     */
    public void performPhotosSubmission(final ParseObject appointmentObjectArg) {
        // File storage foler.
        File photosFileFolder = new File(getDir(this.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath() + "/" + getString(R.string.photos_store_loc));

        //array of photo names.
        String[] photoNames = getResources().getStringArray(R.array.photo_names);

        // Damage viewer file folder.
        File damageFileFolder = new File(PluginActivity.path);

        //array of damage viewer file names.
        String[] damageFileNames = getResources().getStringArray(R.array.damage_viewer_file_names);

        // Let's find how many of these files actually exist.
        int fileCount = 0;
        for (String currentDamageFile : damageFileNames) {
            File currentFile = new File(damageFileFolder.getAbsolutePath() + "/" + currentDamageFile);
            if (currentFile.exists()) {
                fileCount++;
            }
        }
        
        for(String currentPhoto : photoNames){
        	File currentFile = new File(photosFileFolder.getAbsolutePath() + "/" + currentPhoto);
            if (currentFile.exists()) {
                fileCount++;
            }
        }
        
        // Now we have the file count. let's get all of these into a File[array].
        File[] photoFilesArr = new File[fileCount];
        
        int index = 0;
        for (String currentDamageFile : damageFileNames) {
            File currentFile = new File(damageFileFolder.getAbsolutePath() + "/" + currentDamageFile);
            if (currentFile.exists()) {
                photoFilesArr[index] = currentFile;
                Log.d("MaacoAndroid", "MaacoAndroid: Damage File Path: "+ photoFilesArr[index].getAbsolutePath());
                index++;
            }
        }
        
        for(String currentPhoto : photoNames){
        	File currentFile = new File(photosFileFolder.getAbsolutePath() + "/" + currentPhoto);
            if (currentFile.exists()) {
                photoFilesArr[index] = currentFile;
                Log.d("MaacoAndroid", "MaacoAndroid: Photo File Path: "+ photoFilesArr[index].getAbsolutePath());
                index++;
            }
        }
        
        // With no files to send, the previous appointment's attachments are moved to this one, the
        // email flags are reset, and the details screen opens without any upload progress.
        if (fileCount == 0) {
            // If there aren't any new photos, just proceed to appointment details.
        	// But first, move the attachments of the previous non-cancelled
        	// appointment of this installation to this appointment.
            ParseQuery<ParseObject> appointmentQuery = ParseQuery.getQuery(getString(R.string.pf_appointment_class));

            appointmentQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
            // Cancelled appointments never donate their attachments.
            appointmentQuery.whereNotEqualTo(getString(R.string.pf_appointment_type), CANCELLED_APPT_TYPE);

            // Newest first, with the current appointment expected at index 0, so index 1 is the
            // one before it. With [current, older1, older2] older1 is chosen; with a single entry
            // nothing is moved. On the reuse path the passed appointment is itself the newest, so
            // the same index applies.
            appointmentQuery.orderByDescending(getString(R.string.pf_appointment_created_at));

            List<ParseObject> appointmentsList = null;
            try {
                // find() blocks; an exception leaves the list null, so no attachments are moved
                // and the flow continues.
                appointmentsList = appointmentQuery.find();
            } catch (Exception ex) {
                Log.d("MaacoAndroid", "MaacoAndroid: Exception when querying for last appointment.");
            }

            ParseObject previousAppointmentObject = null;
            if (appointmentsList != null && appointmentsList.size() > 1) {
                // Note, the current appointment created should already be in our appointment list, so get last - 1.
                previousAppointmentObject = appointmentsList.get(1);
            }

            // Now we have the previous appointment, let's get the attachments and rearrange them.
            ParseQuery<ParseObject> attachmentsQuery = ParseQuery.getQuery(getString(R.string.pf_attachment_class));

            // Attachments are limited to this installation and the previous appointment; when
            // there is no previous appointment the query is built but never run.
            attachmentsQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());

            if (previousAppointmentObject != null) {
                attachmentsQuery.whereEqualTo(getString(R.string.pf_appointment_id_key), previousAppointmentObject);

                attachmentsQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseObjects, ParseException e) {
                        if (e == null) {
                            for (ParseObject currentObj : parseObjects) {
                                // Each attachment is repointed and saved on its own; a failed save
                                // shows the alert for that attachment but does not stop the
                                // navigation below.
                                currentObj.put(getString(R.string.pf_appointment_id_key), appointmentObjectArg);
                                currentObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            Log.d("MaacoAndroid", "MaacoAndroid: Error when saving new appointment for attachments.");
                                            displayInternetConnectionAlert();
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.d("MaacoAndroid", "MaacoAndroid: Exception when querying for attachments.");
                            displayInternetConnectionAlert();
                        }
                    }
                });
            }

            // The flags are saved without waiting, so the details screen may open before this save
            // finishes.
            appointmentObjectArg.put(getString(R.string.pf_sent_email_to_vo_key), false);
            appointmentObjectArg.put(getString(R.string.pf_sent_email_to_shop_key), false);
            appointmentObjectArg.put(getString(R.string.pf_sent_email_to_corporate_key), false);

            appointmentObjectArg.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.d("MaacoAndroid", "MaacoAndroid: Error when saving appointment to Parse.");
                        displayInternetConnectionAlert();
                    }
                }
            });

            GlobalVariables.appointment = new Appointment();

            // The Appointment is built from the Parse object in memory, so the values put just
            // above are already visible to it before the save completes.
            GlobalVariables.appointment.initWithParseObject(getApplicationContext(), appointmentObjectArg);
            SharedPrefUtil.putValues(UserInformationActivity.this, "appointmentDate", GlobalVariables.appointment.getAppointmentDate());

            hideProgress();

            // The email metric is recorded only when email contact is ticked and the address is
            // valid.
            if (cbEmail.isChecked() && this.isValidEmail(etEmail.getText().toString())) {
                GTDUtility.saveMetrics(getString(R.string.pm_sendshopappointmentemailtovehicleowner));
            }

            //go to appointment details screen.
            Intent intent = new Intent(this, AppointmentDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("isFrom", UserInformationActivity.class.getName());
            startActivity(intent);

            return;
        }

        // Counters are reset before the first upload; totalFileCount is the number of files found,
        // so with 3 files each saved attachment moves the bar to 33, 66 and then 100.
        this.progressValue = 0;
        this.uploadedFileCount = 0;
        this.totalFileCount = photoFilesArr.length;

        // Lets iterate through all photos and start the upload.
        uploadFile(photoFilesArr, 0, appointmentObjectArg);
    }
    /**
     * Uploads files one at a time by recursion. The next index is started only from inside the
     * previous attachment's save callback, so uploads never overlap. An index past the end does
     * nothing. A missing file is skipped at once. If reading throws, or the ParseFile or attachment
     * save fails, no later file is attempted.
     */
    private void uploadFile(final File[] filesArr, final int fileIndex, final ParseObject appointmentObjectArg) {

        if (fileIndex < filesArr.length) {
            // Lets get this file.
            final File currentFile = filesArr[fileIndex];
            Log.d("MaacoAndroid", "MaacoAndroidSubmit: Handling file: "+ currentFile.getName());
            // Check if the selected photo exists.
            if (currentFile.exists()) {
            	Log.d("MaacoAndroid", "MaacoAndroidSubmit: File exists: "+ currentFile.getName());
                // The whole file is read into one array sized from the file length, cast to int.
                byte[] fileData = new byte[(int) currentFile.length()];

                try {
                    FileInputStream fi = new FileInputStream(currentFile);
                    fi.read(fileData);

                    // Save the file to Parse as a data type.
                    final ParseFile file = new ParseFile(currentFile.getName(), fileData);

                    
                    Log.d("MaacoAndroid", "MaacoAndroidSubmit: Attempting to upload file: "+ currentFile.getName());
                    // The raw ParseFile is uploaded first; only after it succeeds is the
                    // attachment object that refers to it created and saved, and only after that
                    // save does the next index start.
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                // Create attachment.
                                final ParseObject attachmentObj = new ParseObject(getString(R.string.pf_attachment_class));
                                // The damage viewer file statistic.txt is tagged with the
                                // statistics type; every other file is tagged UserUpload.
                                if (currentFile.getName().equalsIgnoreCase("statistic.txt")) {
                                    attachmentObj.put(getString(R.string.pf_attachment_type_key), getString(R.string.pf_attachment_type_statistics));
                                } else {
                                    attachmentObj.put(getString(R.string.pf_attachment_type_key), "UserUpload");
                                }

                                attachmentObj.put(getString(R.string.pf_file_key), file);
                                
                                attachmentObj.put(getString(R.string.pf_appointment_id_key), appointmentObjectArg);
                                attachmentObj.put(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
                                
                                Log.d("MaacoAndroid", "MaacoAndroidSubmit: Attempting to save attachment: "+ currentFile.getName());
                                attachmentObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                        	Log.d("MaacoAndroid", "MaacoAndroidSubmit: Successfully saved attachment: "+ currentFile.getName());
                                            uploadedFileCount++;

                                            // Integer division gives a whole percentage: 1 of 3
                                            // gives 33, 2 of 3 gives 66, 3 of 3 gives 100.
                                            progressValue = (uploadedFileCount * 100) / totalFileCount;

                                            //updating horizontal progress bar.
                                            if (progress == null) {
                                                showHorizontalProgress(UserInformationActivity.this, getString(R.string.user_info_submitting),100, 0);
                                            }

                                            progress.setProgress(progressValue);

                                            //delete the uploaded file from phone.
                                            currentFile.delete();

                                            // Completion is detected only by this equality, so it
                                            // happens only when every counted file was saved in
                                            // this run. The email flags are then reset and the
                                            // appointment is saved, with the reminder rescheduled
                                            // on success when a date is known.
                                            if (uploadedFileCount == totalFileCount) {

                                                appointmentObjectArg.put(getString(R.string.pf_sent_email_to_vo_key), false);
                                                appointmentObjectArg.put(getString(R.string.pf_sent_email_to_shop_key), false);
                                                appointmentObjectArg.put(getString(R.string.pf_sent_email_to_corporate_key), false);

                                                appointmentObjectArg.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e != null) {
                                                            Log.d(UserInformationActivity.class.getSimpleName(), "MaacoAndroid: Error saving appointment.");
                                                        } else if (appointmentDate != null) {
                                                          // Appointment is saved. Now we have to save the appointment notification.
                                                        	SimpleDateFormat timeFormatter = new SimpleDateFormat(getString(R.string.appointment_time_format), Locale.US);
                                                            String timeStr = timeFormatter.format(appointmentDate);
                                                            GTDUtility.setAppointmentNotification(UserInformationActivity.this, shopObj.getName(), timeStr,appointmentDate.getTime());
                                                        }
                                                    }
                                                });

                                                hideProgress();

                                                // Create a new appointment object and init it with the saved parse appointment object.
                                                GlobalVariables.appointment = new Appointment();
                                                GlobalVariables.appointment.initWithParseObject(getApplicationContext(), appointmentObjectArg);
                                                // The global appointment reference is cleared after
                                                // a full upload, while the no-file path leaves it
                                                // set.
                                                GlobalVariables.parseAppointment = null;
                                                
                                                if (cbEmail.isChecked() && isValidEmail(etEmail.getText().toString())) {
                                                    GTDUtility.saveMetrics(getString(R.string.pm_sendshopappointmentemailtovehicleowner));
                                                }

                                                SharedPrefUtil.putValues(UserInformationActivity.this, "appointmentDate", GlobalVariables.appointment.getAppointmentDate());
                                                //go to appointment details screen.
                                                Intent intent = new Intent(UserInformationActivity.this, AppointmentDetailsActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.putExtra("isFrom", UserInformationActivity.class.getName());
                                                startActivity(intent);
                                                
                                                // Returning here ends the chain, so the call for the
                                                // next index below is reached only while files
                                                // remain.
                                                return;
                                            }
                                        } else {
                                            Log.d("MaacoAndroid", "MaacoAndroidSubmit: Error when saving attachment to Parse: "+e.getMessage());
                                            // As when a file fails, the upload stops here and the
                                            // files left stay on the phone for the next submit.
                                            hideProgress();
                                            displayInternetConnectionAlert();
                                            return;
                                        }
                                        
                                    	// Start uploading the next file in the list.
                                    	uploadFile(filesArr, fileIndex + 1, appointmentObjectArg);
                                    	
                                    	

                                    }
                                });
                            } else {
                                hideProgress();
                                Log.d("MaacoAndroid", "MaacoAndroid: Error when saving file to Parse.");
                                displayInternetConnectionAlert();
                            }
                        }
                    });
                    // The stream is closed right after the upload is started; its contents were
                    // already copied into fileData.
                    if (fi != null) {
                        try {
                            fi.close();
                        } catch (Exception ex) {
                            Log.d("MaacoAndroid", "MaacoAndroid: Error while closing file input stream.");
                        }
                    }

                } catch (Exception ex) {
                    Log.d("MaacoAndroid", "MaacoAndroidSubmit: Error when converting file to byte array.");
                }
            }else{
            	// That file doesn't exist, let's go to the next one.
            	Log.d("MaacoAndroid", "MaacoAndroidSubmit: File not found: "+ currentFile.getName());
            	// A missing file moves on to the next index at once, without increasing
            	// uploadedFileCount.
            	uploadFile(filesArr, fileIndex + 1, appointmentObjectArg);
            }
        } 
    }

    /**
     * Any earlier dialog is closed first, so only one is ever referenced. A null number format
     * hides the count text and leaves the percentage. The title and message styles are set after
     * show(), once those views exist, and the null checks cover layouts without them. Any
     * exception is ignored, which can leave progress set to a dialog that is not showing.
     */
    protected void showHorizontalProgress(Activity activity, String title, int max, int currentProgress) {
        hideProgress();

        progress = new ProgressDialog(activity, R.style.ProgressTheme);

        try {
            progress.setMessage(title);

            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);

            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(max);


            progress.setProgressNumberFormat(null);

            progress.setProgress(currentProgress);
            progress.setIndeterminate(false);

            progress.show();

            TextView titleView = (TextView) progress.findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setTextAppearance(this, R.style.textAppearanceMedium);
            }

            TextView messageView = (TextView) progress.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextAppearance(this, R.style.textAppearanceMedium);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * cancel() runs only when the dialog is showing, but the reference is cleared in every case,
     * which the upload callback relies on to know it must recreate the dialog.
     */
    @Override
    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.cancel();
            }
        } catch (Exception ex) {
            Log.d("error", ex.getMessage());
        }

        progress = null;
    }

    /**
     * The single alert shown for every network, query or save failure in this screen.
     */
    private void displayInternetConnectionAlert() {
        GTDUtility.showSimpleAlert(this, getString(R.string.upload_alert_title),
        		getString(R.string.upload_alert_message), getString(R.string.alert_close));
    }

    /**
     * Looks up the newest appointment of this installation, with the shop pointer included. If the
     * query returns nothing a new appointment is created; if it fails the connection alert shows.
     */
    private void getParseAppointmentAndSubmitPhotos() {
        ParseQuery<ParseObject> appointmentQuery = new ParseQuery<ParseObject>(getString(R.string.pf_appointment_class));
        appointmentQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
        // include() fetches the shop pointer together with each appointment.
        appointmentQuery.include(getString(R.string.pf_shop_id));
        appointmentQuery.orderByDescending(getString(R.string.pf_appointment_created_at));

        appointmentQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> appointments, ParseException e) {
                // The newest appointment is reused only when it is not cancelled and its date has
                // not passed; on reuse, nothing of the owner is saved to Parse and only the files
                // are sent. Otherwise a new owner and appointment are created.
                if (e == null && appointments != null && appointments.size() > 0) {
                    GlobalVariables.parseAppointment = appointments.get(0);
                    if (GlobalVariables.parseAppointment.getInt("appointmentType") != CANCELLED_APPT_TYPE && !hasAppointmentDatePassed()) {
                        Log.d("MaacoAndroid", "MaacoAndroidAppointment using previous appointment.");
                        SharedPrefUtil.putValues(UserInformationActivity.this, "parseAppointmentExists", true);
                        performPhotosSubmission(GlobalVariables.parseAppointment);
                    } else {
                        Log.d("MaacoAndroid", "MaacoAndroidAppointment creating new appointment.");
                        SharedPrefUtil.putValues(UserInformationActivity.this, "parseAppointmentExists", false);
                        // Create new appointment.
                        createVehicleOwnerAndAppointmentOnParse();
                    }
                } else if (e == null) {
                    // No appointment of this installation is left, so a new one is created.
                    SharedPrefUtil.putValues(UserInformationActivity.this, "parseAppointmentExists", false);
                    createVehicleOwnerAndAppointmentOnParse();
                } else {
                    hideProgress();
                    displayInternetConnectionAlert();
                }
            }
        });
    }

    /**
     * Now is formatted and parsed back through the same format, so it loses whatever precision the
     * stored string lacks and both dates compare at the same granularity. A parse failure,
     * including a missing date string, is logged and counts as not passed, so that appointment is
     * reused.
     */
    private boolean hasAppointmentDatePassed() {
        SimpleDateFormat parseDateFormatter = new SimpleDateFormat(getString(R.string.appointment_date_time_format_big), Locale.US);
        parseDateFormatter.setTimeZone(TimeZone.getDefault());
        String appointmentDateString = GlobalVariables.parseAppointment.getString("appointmentDate");
        Date today = new Date();
        String currentDateString = parseDateFormatter.format(today);

        boolean datePassed = false;
        try {
            Date currentDate = parseDateFormatter.parse(currentDateString);
            Date appointmentDate = parseDateFormatter.parse(appointmentDateString);
            datePassed = (appointmentDate.before(currentDate));
        } catch (Exception ex) {
            Log.e("User Information", ex.getStackTrace().toString());
        }

        return datePassed;
    }
}
