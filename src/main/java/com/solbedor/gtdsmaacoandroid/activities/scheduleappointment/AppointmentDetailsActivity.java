/*
 * Shows the newest appointment of this app installation at a shop and lets the user cancel it, add
 * it to or open it in the device calendar, call the shop, get driving directions and switch
 * reminders on or off. onCreate uses the appointment and shop held in GlobalVariables when both
 * are set; otherwise it queries the Parse backend for the newest appointment record and fills
 * those globals before setAppointmentDetails renders them. Cancelling saves a new record of the
 * cancelled type, deletes the matching calendar event, and clears the globals and stored
 * preferences. The inherited mProcessingBtnClick flag guards buttons against repeated taps and is
 * cleared in onResume, in callbacks and in onBackPressed.
 */
package com.solbedor.gtdsmaacoandroid.activities.scheduleappointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.activities.userinfo.UserInformationActivity;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.NotificationUtils;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.kskkbys.rate.RateThisApp;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is its own click listener for the call and directions tiles, and its own Google API
 * client and location listener, so connection and location events arrive at onConnected and
 * onLocationChanged below.
 */
public class AppointmentDetailsActivity extends BaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Holds whichever confirmation dialog was shown last; each dialog's button handlers dismiss it
     * through this field, so showing a new dialog replaces the reference to the previous one.
     */
    private AlertDialog alertDialog;
    private GoogleApiClient mLocationClient;
    private Context context;
    /**
     * Request code used when opening the app's system details page from the reminder dialog;
     * onActivityResult takes no action for it.
     */
    private static final int REQUEST_SETTINGS = 500;
    /**
     * Request code for the location settings screen; onActivityResult uses it to retry getting the
     * user's location after the user returns.
     */
    private static final int REQUEST_LOCATION = 50;
    /**
     * Type value written on cancellation records and checked on fetched records; a newest record
     * with this type means there is no active appointment to show.
     */
    private static final int CANCELLED_APPT_TYPE = 2;
    /**
     * Package and activity class of the maps app that showDirectionsOnMap targets first, before
     * falling back to any handler of the directions URI.
     */
    private static final String MAP_CONTEXT_NAME = "com.google.android.apps.maps";
    private static final String MAP_CLASS_NAME = "com.google.android.maps.MapsActivity";
    /**
     * Prefix and suffix of the directions URI; the shop's latitude and longitude go between them.
     */
    private static final String MAP_URL = "http://maps.google.com/maps?daddr=";
    private static final String MODE_PARAM = "&mode=driving";
    private Location mUserLocation;
    /**
     * The single progress dialog on screen, or null; showProgress hides any previous one before
     * creating another.
     */
    private ProgressDialog progress;

    private TextView txtShopName, txtShopAddress, txtAppointmentDate;
    /**
     * Current reminder setting mirrored by the cbNotify checkbox; the checkbox listener forces the
     * box back to this value, so the setting only changes through the confirmation dialog.
     */
    private boolean notifyChecked;
    // for google maps
    private LocationRequest mLocationRequest;

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    private static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    /**
     * Counts rating prompts in this activity instance, so setAppointmentDetails asks RateThisApp
     * at most once even when the details are rendered again.
     */
    private int noOfTimesRatingShown = 0;

    /**
     * Finds the calendar event that was created for an appointment. It reads every row of the
     * events URI from resources, ordered by _id, taking id, title, begin, end and location from
     * columns 0 to 4 in the order of the appointment_events_columns array. The id of the first row
     * whose title and location match case-insensitively and whose begin and end milliseconds equal
     * the given dates exactly is returned; rows with a null title or location are skipped.
     * Example: a 10:00 appointment matches only an event beginning at 10:00 and ending 3,600,000
     * ms later. Returns -1 when nothing matches or no cursor comes back.
     */
    private static long getNewEventId(Context context, ContentResolver cr, String appt_event_title, Date start_date,
                                      Date end_date, String appt_event_location) {
        long eventId = -1;
        Uri local_uri = Uri.parse(context.getString(R.string.appointment_events_uri));
        String columns[] = context.getResources().getStringArray(R.array.appointment_events_columns);
        // No selection is passed, so the whole events table is read and filtered here in Java.
        Cursor cursor = cr.query(local_uri, columns, null, null, "_id");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Overwritten for every row, but only returned on a match; the no-match path
                // returns -1 rather than the last id read.
                eventId = cursor.getInt(0);
                String title = cursor.getString(1);
                long beginDate = cursor.getLong(2);
                long endDate = cursor.getLong(3);
                String location = cursor.getString(4);
                if (title != null && location != null) {
                    if (title.equalsIgnoreCase(appt_event_title)
                            && location.equalsIgnoreCase(appt_event_location) && start_date.getTime() == beginDate
                            && end_date.getTime() == endDate) {
                        // Closed here because the early return skips the shared close below.
                        cursor.close();
                        return eventId;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_details_activity);
        // The "isFrom" extra names the launching activity class and decides which header controls
        // show; with no extras, rlBack keeps its layout visibility.
        Bundle bundle = getIntent().getExtras();

        ((Button) findViewById(R.id.btnRight)).setText(getString(R.string.alert_close));
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Goes home with getAppointments set so the home screen reloads appointments;
                // CLEAR_TOP removes activities above an existing home instance.
                Intent homeIntent = new Intent(AppointmentDetailsActivity.this, WelcomeActivity.class);
                homeIntent.putExtra("getAppointments", true);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppointmentDetailsActivity.this.startActivity(homeIntent);
            }
        });
        // Defaults that the source-specific branches below then adjust.
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        findViewById(R.id.txtTitle).setVisibility(View.GONE);
        findViewById(R.id.txtApptTitle).setVisibility(View.VISIBLE);
        if (bundle != null) {
            findViewById(R.id.rlBack).setVisibility(View.VISIBLE);
            // Opened right after entering user info: the close button and generic title show and
            // the back row is hidden, so onBackPressed does nothing here.
            if (UserInformationActivity.class.getName().equalsIgnoreCase(
                    bundle.getString("isFrom"))) {
                findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
                findViewById(R.id.txtTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.txtApptTitle).setVisibility(View.GONE);
                findViewById(R.id.rlBack).setVisibility(View.GONE);
            } else if (WelcomeActivity.class.getName().equalsIgnoreCase(
                    bundle.getString("isFrom"))) {
                ((TextView) findViewById(R.id.btnLeft)).setText(getString(R.string.home));
            } else if (SplashActivity.class.getName().equalsIgnoreCase(
                    bundle.getString("isFrom"))) {
                // Opened from the splash screen: no back row, the appointment title and the close
                // button are shown.
                findViewById(R.id.rlBack).setVisibility(View.GONE);
                findViewById(R.id.txtTitle).setVisibility(View.GONE);
                findViewById(R.id.txtApptTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Kept for callbacks and helpers that need a Context after onCreate.
        context = AppointmentDetailsActivity.this;
        // Built once here but not connected; fetchUserLocation connects only when directions need
        // a location fix.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // High accuracy, updates every 5,000 ms and no faster than 1,000 ms; onLocationChanged
        // disconnects after the first fix anyway.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        txtShopName = (TextView) findViewById(R.id.txtShopName);
        txtShopAddress = (TextView) findViewById(R.id.txtShopAddress);
        txtAppointmentDate = (TextView) findViewById(R.id.txtAppointmentDate);

        // Both tiles are dispatched by this activity's onClick.
        RelativeLayout imgCall = (RelativeLayout) findViewById(R.id.imgCall);
        imgCall.setOnClickListener(this);

        RelativeLayout imgDirection = (RelativeLayout) findViewById(R.id.imgDirections);
        imgDirection.setOnClickListener(this);
        GTDUtility.saveMetrics(getString(R.string.pm_appointmentdetailsviewload));
        // The progress dialog stays until setAppointmentDetails or the fetch callback hides it.
        showProgress(getString(R.string.loading_appointment_details));
        // Both globals must be present to render without a network call, because
        // setAppointmentDetails reads both without checks.
        if (GlobalVariables.appointment != null && GlobalVariables.currentShop != null) {
            setAppointmentDetails();
        } else {
            getAppointmentDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the tap guard on return, for example after a phone call or imDoneClicked left it
        // set.
        mProcessingBtnClick = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from location settings triggers a retry; if location is still completely
        // off, nothing happens.
        if (requestCode == REQUEST_LOCATION) {
            if (!GTDUtility.isGPSCompletelyOFF(context)) {
                fetchUserLocation();
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops location updates while the screen is hidden; fetchUserLocation connects again when
        // needed.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Starts a client connection whose onConnected callback requests location updates; the
     * progress dialog shown here stays until onLocationChanged hides it.
     */
    private void fetchUserLocation() {
        if (!mLocationClient.isConnected() || !mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }
        showProgress("Fetching user location...");
    }

    /**
     * Queries appointment records for this installation, newest created first. Only the first
     * record counts: unless its type is cancelled, it becomes GlobalVariables.appointment, its
     * date is stored under "appointmentDate", and its linked shop becomes currentShop before
     * rendering. An error, an empty result or a cancelled newest record leaves the screen unfilled
     * and only hides the progress.
     */
    private void fetchLastAppointment() {
        ParseQuery<ParseObject> appointmentQuery = new ParseQuery<>(getString(R.string.pf_appointment_class));
        appointmentQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation
                .getCurrentInstallation());
        // Including the shop means the linked shop object arrives with its data, so
        // Shop.createFromParseObject can read it without a separate fetch.
        appointmentQuery.include(getString(R.string.pf_shop_id));

        appointmentQuery.orderByDescending(getString(R.string.pf_appointment_created_at));
        appointmentQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> appointments, ParseException e) {
                if (e == null && appointments != null && appointments.size() > 0) {
                    ParseObject appointment = appointments.get(0);
                    // Cancelling saves a new record, so a cancellation is always newer than the
                    // appointment it cancels; checking only the newest record is therefore enough.
                    if (appointment.getInt(getString(R.string.pf_appointment_type)) != CANCELLED_APPT_TYPE) {
                        GlobalVariables.appointment = new Appointment();
                        GlobalVariables.appointment.initWithParseObject(context, appointments.get(0));
                        SharedPrefUtil.putValues(AppointmentDetailsActivity.this, "appointmentDate", GlobalVariables.appointment.getAppointmentDate());
                        ParseObject parseShop = GlobalVariables.appointment
                                .getParseObject().getParseObject(
                                        getString(R.string.pf_shop_id));
                        GlobalVariables.currentShop = Shop
                                .createFromParseObject(AppointmentDetailsActivity.this, parseShop);
                        setAppointmentDetails();
                    }
                }
                // Runs in every case, including after setAppointmentDetails has already hidden the
                // progress.
                hideProgress();
            }
        });
    }

    private void getAppointmentDetails() {
        fetchLastAppointment();
    }

    /**
     * Asks for confirmation unless a tap is already being processed. Yes dismisses the dialog,
     * then either shows a no-network alert and releases the guard, or sets the guard and starts
     * cancelScheduledAppointment, whose save callback releases it. No dismisses the dialog and
     * releases the guard.
     */
    public void cancelAppointmentClicked(View view) {
        if (!mProcessingBtnClick) {
            alertDialog = GTDUtility.showSimpleAlertWithListener(this, null, getString(R.string.appointment_cancel_message),
                    "Yes", "No", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Errors while dismissing are ignored so the chosen action still
                            // proceeds.
                            try {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                            } catch (Exception e) {
                            }
                            if (!GTDUtility.isNetworkAvailable(AppointmentDetailsActivity.this)) {
                                mProcessingBtnClick = false;
                                GTDUtility.showSimpleAlert(
                                        AppointmentDetailsActivity.this,
                                        getString(R.string.no_network_title),
                                        getString(R.string.no_network_message),
                                        getString(R.string.alert_close));

                            } else {
                                mProcessingBtnClick = true;
                                GTDUtility.saveMetrics(getString(R.string.pm_cancelappointmentselected));
                                cancelScheduledAppointment();

                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                                mProcessingBtnClick = false;
                            } catch (Exception e) {
                            }
                        }
                    });
        }
    }

    /**
     * Records the cancellation as a new appointment record instead of changing the existing one.
     * It copies the date string, shop and vehicle owner from the current appointment, sets the
     * cancelled type and this installation, and sets all three email flags to false.
     * GlobalVariables.appointment must be set.
     */
    private void cancelScheduledAppointment() {
        showProgress(getString(R.string.appointment_cancelling_appointment));
        ParseObject shop = GlobalVariables.appointment.getParseObject()
                .getParseObject(getString(R.string.pf_shop_id));

        ParseObject cancelObject = new ParseObject(getString(R.string.pf_appointment_class));
        cancelObject.put(getString(R.string.pf_appointment_date), GlobalVariables.appointment.getParseObject()
                .getString(getString(R.string.pf_appointment_date)));
        cancelObject.put(getString(R.string.pf_appointment_type), CANCELLED_APPT_TYPE);
        cancelObject.put(getString(R.string.pf_shop_id), shop);
        cancelObject.put(getString(R.string.pf_vehicle_owner_id_key), GlobalVariables.appointment.getParseObject()
                .getParseObject(getString(R.string.pf_vehicle_owner_id_key)));
        cancelObject.put(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
        cancelObject.put(getString(R.string.pf_sent_email_to_vo_key), false);
        cancelObject.put(getString(R.string.pf_sent_email_to_shop_key), false);
        cancelObject.put(getString(R.string.pf_sent_email_to_corporate_key), false);
        // On success it cancels the reminder alarm, deletes the calendar event, clears the
        // appointment globals and the stored date, sets parseAppointmentExists to false, and then
        // leaves the screen. On failure only the progress and the guard are reset, so the user can
        // try again.
        cancelObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                hideProgress();
                mProcessingBtnClick = false;
                if (e == null) {
                    GTDUtility.cancelAlarmNotification(AppointmentDetailsActivity.this);
                    // Must run before the globals are cleared, because it reads the appointment
                    // date and the shop name and address.
                    cancelCalendarAppointment(GlobalVariables.appointment,
                            GlobalVariables.currentShop);
                    GlobalVariables.currentShop = null;
                    GlobalVariables.appointment = null;
                    GlobalVariables.parseAppointment = null;
                    SharedPrefUtil.putValueNull(AppointmentDetailsActivity.this, "appointmentDate");
                    SharedPrefUtil.putValues(AppointmentDetailsActivity.this, "parseAppointmentExists", false);
                    // Navigation mirrors onBackPressed: when opened from user info or without
                    // extras it goes home, clearing the stack above it; otherwise it returns
                    // RESULT_OK to the caller and finishes.
                    if (getIntent() != null
                            && getIntent().getExtras() != null) {
                        Bundle bundle = getIntent().getExtras();
                        if (UserInformationActivity.class.getName().equalsIgnoreCase(
                                bundle.getString("isFrom"))) {
                            Intent homeIntent = new Intent(AppointmentDetailsActivity.this,
                                    WelcomeActivity.class);
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AppointmentDetailsActivity.this.startActivity(homeIntent);
                        } else {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else {
                        Intent homeIntent = new Intent(AppointmentDetailsActivity.this,
                                WelcomeActivity.class);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AppointmentDetailsActivity.this.startActivity(homeIntent);
                    }
                }

            }
        });

    }

    /**
     * Rebuilds the title, one-hour span and address that getEventsFromDB used when adding the
     * event, finds the event with getNewEventId, and deletes it by appending the id to the events
     * URI; for example, id 42 deletes the events URI followed by "42". Any failure, including an
     * unparsable date, is logged and the cancellation continues.
     */
    private void cancelCalendarAppointment(Appointment appointment,
                                           Shop shop) {
        Date start_date, end_date;
        String title;
        try {
            start_date = GTDUtility.getStringAsDateOfFormat(
                    appointment.getAppointmentDate(),
                    getString(R.string.appointment_date_time_format_simple));
            // 60 * 60 * 1000 = 3,600,000 ms; this must equal the span in getEventsFromDB, or the
            // exact-match lookup misses the event.
            end_date = new Date(start_date.getTime() + (60 * 60 * 1000));
            title = getString(R.string.appointment_shop_appointment_at) + " "
                    + shop.getName();
            long id = getNewEventId(this, getContentResolver(), title,
                    start_date, end_date, shop.getFullAddress());
            if (id != -1) {
                Uri appointment_cancel_uri = Uri.parse(getString(R.string.appointment_events_uri)
                        + id);
                getContentResolver().delete(appointment_cancel_uri, null, null);
            }
        } catch (Exception e) {
            Log.d(getString(R.string.appointment_error), "Error in cancelling appointment.");
        }
    }

    /**
     * Fills the shop and appointment views from both globals, which must be non-null, enables the
     * cancel and save buttons, hides the progress, and then sets up the reminder checkbox.
     */
    private void setAppointmentDetails() {

        findViewById(R.id.btnAppointmentCancel).setEnabled(true);
        findViewById(R.id.btnSaveToCalendar).setEnabled(true);

        txtShopName.setText(GlobalVariables.currentShop.getName());
        txtShopAddress.setText(GlobalVariables.currentShop
                .getFullAddress());
        ((TextView) findViewById(R.id.btnShopCall)).setText(GlobalVariables.currentShop
                .getPhone());
        // -1 marks an unknown distance and leaves the view unchanged; otherwise one decimal is
        // shown, for example 3.46 becomes "3.5 mi".
        if (GlobalVariables.currentShop.getDistance() != -1) {
            ((TextView) findViewById(R.id.txtShopDistance)).setText(String
                    .format("%.1f mi", GlobalVariables.currentShop.getDistance()));
        }
        // AQuery loads the shop photo URL into the image view, or the default drawable when the
        // URL is null or empty.
        AQuery shopImg = new AQuery(findViewById(R.id.imgShop));
        if (GlobalVariables.currentShop.getPhotoURL() != null
                && !GlobalVariables.currentShop.getPhotoURL().isEmpty()) {
            shopImg.image(GlobalVariables.currentShop.getPhotoURL());
        } else {
            shopImg.image(R.drawable.shop_default);
        }
        String appointmentDate = GlobalVariables.appointment.getAppointmentDate();
        // The stored date in the simple format is reformatted with Locale.US into the full format,
        // parsed back, and rendered in the device's default time zone in the multi-line format. If
        // any step throws, the raw stored string is shown instead.
        try {
            SimpleDateFormat formatter_old = new SimpleDateFormat(
                    getString(R.string.appointment_date_time_format_simple));
            Date after_old = formatter_old.parse(appointmentDate);
            SimpleDateFormat formatter = new SimpleDateFormat(
                    getString(R.string.appointment_date_time_format), Locale.US);
            String new_string = formatter.format(after_old);
            Date apptDate = GTDUtility.getStringAsDateOfFormat(
                    new_string, getString(R.string.appointment_date_time_format));
            appointmentDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(
                    apptDate, TimeZone.getDefault().getID(),
                    getString(R.string.appointment_date_time_multi_line_format));
            // Prompts for a rating only when the screen was opened without extras, once per
            // instance, and only if RateThisApp's own conditions allow; because it sits inside the
            // try, it is skipped when date conversion fails.
            if (getIntent().getExtras() == null && noOfTimesRatingShown == 0) {
                noOfTimesRatingShown++;
                if (RateThisApp.shouldShow(this)) {
                    RateThisApp.showRateDialog(this);
                }
            }
        } catch (Exception e) {
        }
        txtAppointmentDate.setText(appointmentDate);
        hideProgress();
        // Default reminder state when no user info is stored; setReminderCheck replaces it with
        // the stored user preference.
        this.notifyChecked = true;
        setReminderCheck();
    }

    /**
     * Locks the checkbox to notifyChecked and routes every change through a confirmation dialog.
     * The change listener reapplies notifyChecked, so a direct tap cannot alter the box; the
     * confirm handler flips notifyChecked first and only then calls setChecked, so the listener
     * accepts the new value. The new setting is written back into the stored user info as JSON
     * through Gson. Turning reminders on while system notifications are disabled then offers the
     * app's system settings page.
     */
    private void setReminderCheck() {
        ((CheckBox) findViewById(R.id.cbNotify)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((CheckBox) findViewById(R.id.cbNotify)).setChecked(notifyChecked);
            }
        });
        if (GlobalVariables.getUserInformation(context) != null) {
            notifyChecked = GlobalVariables.getUserInformation(context).isNotifyUser();
        }
        ((CheckBox) findViewById(R.id.cbNotify)).setChecked(notifyChecked);
        findViewById(R.id.cbNotify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title shows the current state and the message the state it would switch to;
                // with notifyChecked true, the title gets "ON" and the message "OFF".
                alertDialog = GTDUtility.showSimpleAlertWithListener(AppointmentDetailsActivity.this, String.format(getString(R.string.want_to_toggle_notification_title), notifyChecked ? "ON" : "OFF"),
                        String.format(getString(R.string.want_to_toggle_notification), (notifyChecked ? "OFF" : "ON")),
                        getString(R.string.alert_button_yes),
                        getString(R.string.alert_button_no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();

                                // Flipped before setChecked; in the reverse order, the checkbox
                                // listener would restore the old value.
                                notifyChecked = !notifyChecked;
                                ((CheckBox) findViewById(R.id.cbNotify)).setChecked(notifyChecked);
                                if (GlobalVariables.getUserInformation(context) != null) {
                                    VehicleOwnerDTO vehicleOwnerDTO = GlobalVariables.getUserInformation(context);
                                    if (vehicleOwnerDTO != null) {
                                        vehicleOwnerDTO.setNotifyUser(notifyChecked);
                                        Gson gson = new Gson();
                                        String json = gson.toJson(vehicleOwnerDTO);
                                        GlobalVariables.setUserInformation(AppointmentDetailsActivity.this, json);
                                    }
                                }
                                // Checked only when switching reminders on, since turning them off
                                // needs no system permission.
                                if (notifyChecked && !NotificationUtils.isNotificationEnabled(AppointmentDetailsActivity.this)) {
                                    alertDialog = GTDUtility.showSimpleAlertWithListener(AppointmentDetailsActivity.this, getString(R.string.show_notification_settings_off),
                                            getString(R.string.turn_notify_settings_on),
                                            getString(R.string.notification_settings),
                                            getString(R.string.alert_button_no),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertDialog.dismiss();
                                                    Intent intent = new Intent();
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                    intent.setData(uri);
                                                    // onActivityResult takes no action for
                                                    // REQUEST_SETTINGS, so nothing is refreshed when the
                                                    // user comes back.
                                                    startActivityForResult(intent, REQUEST_SETTINGS);
                                                }
                                            },
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertDialog.dismiss();
                                                }
                                            });
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Replaces any showing dialog with a new one that neither the back key nor an outside touch
     * can dismiss; errors while showing are ignored.
     */
    public void showProgress(String message) {
        hideProgress();
        progress = new ProgressDialog(this, R.style.ProgressTheme);
        try {
            if (progress != null) {
                progress.setMessage(message);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.cancel();
            }
        } catch (Exception e) {
            Log.d(getString(R.string.appointment_error), e.getMessage());
        }
        progress = null;
    }

    /**
     * Adds the appointment to the calendar or opens the event already there. The date comes from
     * GlobalVariables.appointment, falling back to the stored existing appointment date when null,
     * and the event spans one hour. If getNewEventId finds a matching event, it is opened by id;
     * otherwise the calendar's insert screen opens prefilled. Reads currentShop without a null
     * check, and always returns true.
     */
    public boolean getEventsFromDB() {
        Date start_date = null, end_date = null;
        String start_date_String = GlobalVariables.appointment.getAppointmentDate();
        if (start_date_String == null) {
            start_date_String = GlobalVariables.getExistingAppointmentDate(this);
        }
        try {
            start_date = GTDUtility.getStringAsDateOfFormat(start_date_String,
                    getString(R.string.appointment_date_time_format_simple));
            // The same one-hour span used by cancelCalendarAppointment, so the later lookup finds
            // events added here.
            end_date = new Date(start_date.getTime() + (60 * 60 * 1000));
        } catch (Exception e) {
            Log.d(getString(R.string.appointment_error), e.getMessage());
        }
        String title = getString(R.string.appointment_shop_appointment_at) + " " + GlobalVariables.currentShop.getName();
        long id = -1;
        boolean repeating = false;
        // A lookup failure is logged and treated as no existing event, which leads to the insert
        // screen.
        try {
            id = getNewEventId(this, getContentResolver(), title,
                    start_date, end_date, GlobalVariables.currentShop.getFullAddress());
            if (id != -1) {
                repeating = true;
            }
        } catch (Exception e) {
            Log.d(getString(R.string.appointment_error), e.getMessage());
        }
        String location = GlobalVariables.currentShop.getFullAddress();
        String description = getString(R.string.appointment_calendar_description);
        if (repeating != true) {
            try {
                addCalendarEvent(title, start_date, false, end_date, location,
                        description, null);
            } catch (Exception e) {
                Log.d(getString(R.string.appointment_error), e.getMessage());
            }
        } else {
            viewCalendarEvent(title, start_date, false, end_date, location,
                    description, null, "" + id);
        }
        return true;
    }

    /**
     * Opens an existing event by appending calEventID to the events URI, passing begin, end,
     * title, location, description and optional attendee emails as extras. When end_date is null,
     * the end is the start, or the start plus 86,400,000 ms (one day) for all-day events. If no
     * activity handles VIEW, it retries as EDIT through launchIntent, which shows an alert if that
     * also fails.
     */
    private void viewCalendarEvent(String title, Date start_date,
                                   boolean isAllDay, Date end_date, String location, String description,
                                   String[] attendees, String calEventID) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(getString(R.string.appointment_events_uri) + calEventID));
        long startTime = start_date.getTime();
        viewIntent.putExtra(getString(R.string.appointment_event_beginTime), startTime);
        if (isAllDay) {
            viewIntent.putExtra(getString(R.string.appointment_event_allDay), true);
        }
        long endTime;
        if (end_date == null) {
            endTime = isAllDay ? startTime + 86400000L : startTime;
        } else {
            endTime = end_date.getTime();
        }
        viewIntent.putExtra(getString(R.string.appointment_event_endTime), endTime);
        viewIntent.putExtra(getString(R.string.appointment_event_title), title);
        viewIntent.putExtra(getString(R.string.appointment_event_eventLocation), location);
        viewIntent.putExtra(getString(R.string.appointment_event_description), description);
        if (attendees != null) {
            viewIntent.putExtra(Intent.EXTRA_EMAIL, attendees);
        }
        try {
            rawLaunchIntent(viewIntent);
        } catch (ActivityNotFoundException e) {
            viewIntent.setAction(Intent.ACTION_EDIT);
            launchIntent(viewIntent);
        }
    }

    /**
     * The guard is set and cleared within this call, because starting the calendar activity does
     * not block; it only stops re-entry while this method runs. Without an appointment nothing
     * happens.
     */
    public void saveToCalendar(View view) {
        if (!mProcessingBtnClick) {
            mProcessingBtnClick = true;
            GTDUtility.saveMetrics(getString(R.string.pm_savetocalendarbuttonclicked));
            if (GlobalVariables.appointment != null) {
                getEventsFromDB();
            }
            mProcessingBtnClick = false;
        }
    }

    /**
     * Uses the same extras and end-time default as viewCalendarEvent, but as ACTION_INSERT with
     * the calendar content type, so the calendar app opens a prefilled new event; the EDIT
     * fallback is the same.
     */
    private void addCalendarEvent(String title, Date start_date,
                                  boolean isAllDay, Date end_date, String location, String description,
                                  String[] attendees) {
        Intent addIntent = new Intent(Intent.ACTION_INSERT);
        addIntent.setType(getString(R.string.appointment_content_uri));
        long startTime = start_date.getTime();
        addIntent.putExtra(getString(R.string.appointment_event_beginTime), startTime);
        if (isAllDay) {
            addIntent.putExtra(getString(R.string.appointment_event_allDay), true);
        }
        long endTime;
        if (end_date == null) {
            endTime = isAllDay ? startTime + (86400000L) : startTime;
        } else {
            endTime = end_date.getTime();
        }
        addIntent.putExtra(getString(R.string.appointment_event_endTime), endTime);
        addIntent.putExtra(getString(R.string.appointment_event_title), title);
        addIntent.putExtra(getString(R.string.appointment_event_eventLocation), location);
        addIntent.putExtra(getString(R.string.appointment_event_description), description);
        if (attendees != null) {
            addIntent.putExtra(Intent.EXTRA_EMAIL, attendees);
        }
        try {
            rawLaunchIntent(addIntent);
        } catch (ActivityNotFoundException e) {
            addIntent.setAction(Intent.ACTION_EDIT);
            launchIntent(addIntent);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the launched screen from this task when the task
     * is reset from the launcher. ActivityNotFoundException is left for callers to handle; a null
     * intent is ignored.
     */
    void rawLaunchIntent(Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        }
    }

    /**
     * Catches a missing handler, releases the tap guard, and shows the exception message in an
     * alert.
     */
    void launchIntent(Intent intent) {
        try {
            rawLaunchIntent(intent);
        } catch (ActivityNotFoundException anfe) {
            mProcessingBtnClick = false;
            GTDUtility.showSimpleAlert(this, getString(R.string.app_name), anfe.getMessage(),
                    getString(R.string.alert_button_ok));
        }
    }

    /**
     * A back press while the guard is set only clears the guard, so a second press is needed.
     * While rlBack is hidden, back does nothing. Otherwise, opening from user info or without
     * extras goes home; any other source gets RESULT_OK and the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (mProcessingBtnClick) {
            mProcessingBtnClick = false;
        } else if (findViewById(R.id.rlBack).getVisibility() != View.GONE) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();
                if (UserInformationActivity.class.getName().equalsIgnoreCase(
                        bundle.getString("isFrom"))) {
                    Intent homeIntent = new Intent(this, WelcomeActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            } else {
                Intent homeIntent = new Intent(this, WelcomeActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        }
    }

    /**
     * Stores appointmentExists as true and goes home, asking it to reload appointments; the guard
     * stays set until onResume.
     */
    public void imDoneClicked(View view) {
        if (!mProcessingBtnClick) {
            mProcessingBtnClick = true;
            SharedPrefUtil.putValues(this, "appointmentExists", true);
            Intent homeIntent = new Intent(AppointmentDetailsActivity.this,
                    WelcomeActivity.class);
            homeIntent.putExtra("getAppointments", true);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppointmentDetailsActivity.this.startActivity(homeIntent);
        }
    }

    /**
     * Dispatches the call and directions tiles registered in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgCall) {
            callShop();
        } else if (v.getId() == R.id.imgDirections) {
            showDirectionsToShop();
        }
    }

    /**
     * When location services are completely off, it offers the location settings screen under
     * REQUEST_LOCATION; the result then leads through fetchUserLocation, onConnected and
     * onLocationChanged to the map. Otherwise it opens the map at once. Taps are ignored while the
     * guard is set.
     */
    private void showDirectionsToShop() {
        if (!mProcessingBtnClick) {
            GTDUtility.saveMetrics(getString(R.string.pm_getdirectionsbuttonclicked));
            if (GTDUtility.isGPSCompletelyOFF(this)) {
                alertDialog = GTDUtility.showSimpleAlertWithListener(this, getString(R.string.location_services_inactive_title),
                        getString(R.string.enable_location_services_message),
                        getString(R.string.appointment_cancel_yes), getString(R.string.appointment_cancel_no), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showLocationSettings();
                                alertDialog.cancel();
                            }

                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alertDialog.cancel();
                            }
                        });
            } else {
                showDirectionsOnMap();
            }
        }
    }

    /**
     * Builds MAP_URL + latitude + "," + longitude + MODE_PARAM, so coordinates 40.5 and -74.2 give
     * a URI ending in 40.5,-74.2&mode=driving. It tries the maps activity by explicit class first,
     * then any app handling the URI, and does nothing if neither exists. Only the shop's
     * coordinates go into the URI, and getLat must not return null.
     */
    private void showDirectionsOnMap() {
        final String uriString = MAP_URL
                + GlobalVariables.currentShop.getLat().doubleValue() + "," + GlobalVariables.currentShop.getLon() + MODE_PARAM;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uriString));
        intent.setClassName(MAP_CONTEXT_NAME,
                MAP_CLASS_NAME);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uriString));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
            }
        }
    }

    /**
     * Shows the shop's phone number with Call and Cancel. Call sets the guard, which onResume
     * clears, and dials through ACTION_CALL using the tel prefix from resources followed by the
     * phone number. Cancel releases the guard.
     */
    private void callShop() {
        if (!mProcessingBtnClick) {
            GTDUtility.saveMetrics(getString(R.string.pm_callshopbuttonclicked));
            alertDialog = GTDUtility.showSimpleAlertWithListener(this, null,
                    GlobalVariables.currentShop.getPhone(), getString(R.string.repair_status_call),
                    getString(R.string.button_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                            } catch (Exception e) {
                            }
                            mProcessingBtnClick = true;
                            Intent callIntent = new Intent(
                                    Intent.ACTION_CALL);
                            GTDUtility.saveMetrics(getString(R.string.pm_shopcallconfirmed));
                            callIntent.setData(Uri.parse(
                                    getString(R.string.repair_status_tel)
                                            + GlobalVariables.currentShop.getPhone()));
                            startActivity(callIntent);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.cancel();
                                }
                                mProcessingBtnClick = false;
                            } catch (Exception e) {
                            }
                        }
                    });
        }

    }

    /**
     * Opened for a result so onActivityResult can retry the location fix once the user returns.
     */
    private void showLocationSettings() {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(myIntent, REQUEST_LOCATION);
    }

    /**
     * Requests fused location updates with the 5 s / 1 s request built in onCreate; each fix
     * arrives in onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mLocationClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Stores the fix in GlobalVariables, disconnects so only one fix is handled per connection,
     * hides the progress, and opens the map.
     */
    @Override
    public void onLocationChanged(Location location) {
        GlobalVariables.setUserLocation(this, location);
        GlobalVariables.currLat = location.getLatitude();
        GlobalVariables.currLon = location.getLongitude();
        mLocationClient.disconnect();
        hideProgress();
        showDirectionsOnMap();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
