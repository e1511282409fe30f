/*
 * Lets a user identify a vehicle by scanning or typing a 17-character VIN, or by coming back from
 * a year/make/model pick, then finds a body style code and fetches the matching Graphics.zip
 * before opening the damage viewer. A VIN goes first to the VIS service through AsynchronousTask.
 * A reply with a FileID leads to a Parse body style lookup; a missing or unusable reply falls back
 * to an Edmunds decode, whose style is mapped to a code through a Parse table. Each successful
 * lookup ends in MyDownloadTask, which lists and downloads the archive from S3, or unpacks the
 * bundled assets when no single match exists, and then enables Next. saveVehicleData keeps the
 * vehicle details and flags in the "vinDetails" preferences, and reinitAfterBack reads them back
 * when the screen is rebuilt after the viewer.
 */
package com.solbedor.gtdsmaacoandroid.activities.vehicleselection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.damageviewer.PluginActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.OverviewStepsActivity;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.HttpXMLUtility;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The first activity screen from Start tab. Handles barcode scanning, VIN
 * keyboard entry, launching SelectYearActivity, download of Graphics.zip,
 * etc. Also handles calling the VIS webservice to decode the VIN, Parse
 * lookups and showing the vehicle data.
 */
public class VehicleIdentificationActivity extends BaseActivity implements
        IAsyncTask {

    /**
     * Keys in the "vinDetails" preferences. saveVehicleData writes these keys and reinitAfterBack
     * reads them, so renaming a key makes a saved value come back as its default.
     */
    private static final String VIN_NUMBER = "vinNumber";
    private static final String BODY_STYLE = "bodyStyle";
    private static final String CLIP_CODE = "clipCode";
    private static final String SHOW_EDMUNDS = "showEdumunds";
    private static final String IS_VIN_DECODED = "isVINDecoded";
    private static final String IS_VEHICLE_DOWNLOADED = "isVehicleDownloaded";
    private static final String IS_VEHICLE_DOWNLOAD_FAILED = "downloadFailed";
    private static final String IS_SHOWING_LOCAL = "localGraphics";

    /**
     * VIN being decoded. It is set by a scan result or by manual entry, and doInBackground sends
     * it to VIS and to Edmunds.
     */
    private String vinNumber;

    /**
     * Request code for the barcode scan started by scanVINClicked and matched in onActivityResult.
     */
    private static final int SCAN_VIN = 1;

    // real VIN
    private static final int PROCESS_VIN = 10;

    // decoding VIN from EDMUNDS if VIS fails
    private static final int PROCESS_VIN_EDMUND = 20;

    /**
     * Latest VIS or Edmunds reply. doInBackground clears and fills it on a worker thread;
     * onPostExecute and onPostExecute_NextTask read it afterwards on the UI thread.
     */
    private JSONObject jsonResponse;
    /**
     * Decoded vehicle parts. vehicleStyle is set only from an Edmunds reply and becomes part of
     * the body style lookup key.
     */
    private String vehicleStyle = "", make = "", model = "", style = "";
    /**
     * Display text joined from year, make and model, with a zero year and null parts left out.
     */
    private String yearMakeModel;
    private int year = 0;

    /**
     * Body style code used as a segment of the S3 path. An empty string from a Parse miss, or null
     * from an unmapped Edmunds key, still goes into the download prefix.
     */
    private String bodyStyle = "";
    /**
     * Maps Edmunds style keys to body style codes; it is cleared and refilled from Parse before
     * each Edmunds lookup.
     */
    private Map<String, String> bodyStyleMap;
    /**
     * Manual VIN dialog, kept so the TextWatcher can hide its keyboard and cancelVINClicked can
     * close it.
     */
    private AlertDialog vinAlertDialog;

    public final static String IS_VEHICLE_SELECTED = "isVehicleSelected";
    /**
     * True when the vehicle came from year/make/model selection instead of a VIN. It decides which
     * metric Next logs, and whether a return from selection starts the download at once.
     */
    private boolean isVehicleSelected = false;
    /**
     * Last S3 listing, overwritten by each prefix check in MyDownloadTask.
     */
    private ObjectListing objectListing;
    /**
     * True when the bundled asset graphics were unpacked instead of an S3 download; it makes the
     * generic-vehicle notice visible.
     */
    private boolean showingLocal;

    /**
     * The first entry is the vehicle id: the first S3 path segment, and the value saved as
     * CLIP_CODE. The list must hold at least one entry before saveVehicleData or MyDownloadTask
     * runs, or get(0) throws.
     */
    private List<String> uniqueFileIds;

    /**
     * Body style codes found for the vehicle; each lookup path resets this list together with
     * uniqueFileIds.
     */
    private List<String> bodyStyleCodes;

    /**
     * Request code for the reinit start of PluginActivity. Its result makes onActivityResult bring
     * the viewer to the front again.
     */
    private static final int REQUEST_DAMAGE_VIEWER = 30;
    /**
     * True once graphics are in place; Next only navigates while it is set.
     */
    private boolean downloadComplete;
    private boolean isFinishingPlugin;

    // Root layout, used to detect whether the soft keyboard is showing
    private View rootView;
    /**
     * Bytes copied so far in the current download. It is reset before each listing and drives the
     * progress percent.
     */
    private int totalRead;
    /**
     * Set when a decode and lookup path has reached the download. A download exception clears it,
     * which keeps Next disabled.
     */
    private boolean isVINDecoded;
    /**
     * Set when the download threw. The next Next click retries the download instead of navigating.
     */
    private boolean downloadFailed;

    /*
     * Flag to not re-init plugin on coming back from back press.
     */
    private boolean isVINChanged;
    /**
     * True while the dialog held in progress is the horizontal bar, so onProgressUpdate updates
     * that bar instead of creating one.
     */
    private boolean showingHorizontal;
    private boolean isNextClicked;
    /**
     * True when the screen was reached from vehicle selection; it makes gotoDamageViewer restart
     * the viewer with reinit.
     */
    private boolean ifBackFromVehicleSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicleidentification_activity);
        GTDUtility.saveMetrics(getString(R.string.pm_vindecodescreenload));

        findViewById(R.id.rlBack).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // Starts true so that Next can answer before any download has run, for example with the
        // missing-VIN alert. MyDownloadTask clears it while it works.
        downloadComplete = true;
        bodyStyleMap = new HashMap<String, String>();
        // After the viewer has been shown once, the screen is rebuilt from the saved preferences
        // so the earlier vehicle stays on display.
        if (GlobalVariables.isBackFromViewer) {
            Log.d("VIN", "onCreate");
            reinitAfterBack();
        }

        rootView = findViewById(R.id.rlVehicleIdentification);
        final ViewTreeObserver vto = rootView.getViewTreeObserver();
        final Rect r = new Rect();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(r);
                // Compares the full root height with the visible frame, and treats a gap over 100
                // pixels as the soft keyboard. For example, a 1920-pixel root with an 1100-pixel
                // frame leaves 820, so Next is hidden; with no keyboard the gap is near 0 and Next
                // shows.
                int heightDiff = rootView.getRootView().getHeight()
                        - (r.bottom - r.top);
                boolean isOpen = heightDiff > 100;
                if (isOpen) {
                    findViewById(R.id.vehicleIdentificationNext).setVisibility(
                            View.GONE);
                } else {
                    findViewById(R.id.vehicleIdentificationNext).setVisibility(
                            View.VISIBLE);
                }
            }
        });

        // Account and S3 settings are copied from preferences into GlobalVariables; MyDownloadTask
        // reads the S3 values from there.
        GlobalVariables.ngpUsername = SharedPrefUtil.getStringValue(this,
                "ngpUsername");
        GlobalVariables.ngpPassword = SharedPrefUtil.getStringValue(this,
                "ngpPassword");

        // Amazon S3 credentials and bucket

        GlobalVariables.amazonAccessKey = SharedPrefUtil.getStringValue(this,
                "amazonAccessKey");
        GlobalVariables.amazonBucketName = SharedPrefUtil.getStringValue(this,
                "amazonBucketName");
        GlobalVariables.amazonSecretKey = SharedPrefUtil.getStringValue(this,
                "amazonSecretKey");
        GlobalVariables.amazonEndpoint = SharedPrefUtil.getStringValue(this, "amazonEndpoint");
        // Runs after the S3 settings are loaded, because a return from selection can start the
        // download straight away.
        checkIfBackAfterSelection();
    }

    /**
     * Acts only when the intent says it came from vehicle selection or the welcome screen; any
     * other intent leaves the screen in its entry state.
     */
    private void checkIfBackAfterSelection() {
        Intent intent = getIntent();
        if (intent != null
                && intent.getStringExtra("isFrom") != null
                && (intent.getStringExtra("isFrom")
                        .equalsIgnoreCase("isFromSelectVehicle") || intent
                        .getStringExtra("isFrom")
                        .equalsIgnoreCase("isFromWelcome"))) {
            isVehicleSelected = true;
            ifBackFromVehicleSelection = true;
            // Nothing is set up unless yearMakeModel was passed.
            if (intent.getStringExtra("yearMakeModel") != null) {
                yearMakeModel = intent
                        .getStringExtra("yearMakeModel");
                year = 0;
                // A year string that does not parse falls back to reading an int extra. A missing
                // year keeps 0, which drops the year from the display text.
                try {
                    String yearStr = intent
                            .getStringExtra("year");
                    if (yearStr != null) {
                        year = Integer.parseInt(yearStr);
                    }
                } catch (Exception e) {
                    /*
                     * The year may have been passed as an int extra
                     */
                    year = intent.getIntExtra("year",
                            0);
                }
                make = intent.getStringExtra("make");
                model = intent.getStringExtra("model");
                style = intent.getStringExtra("style");
                String vehicleId = intent
                        .getStringExtra("vehicleId");
                // The passed vehicle id becomes the only entry of uniqueFileIds, which both
                // saveVehicleData and the S3 prefix need.
                uniqueFileIds = new ArrayList<String>();
                uniqueFileIds.add(vehicleId);
                bodyStyle = intent
                        .getStringExtra("bodyStyleCode");
                bodyStyleCodes = new ArrayList<String>();
                if (intent.getBooleanExtra(
                        "isEdmundCall", false)) {
                    findViewById(R.id.edmundsImage).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.edmundsImage).setVisibility(View.INVISIBLE);
                }

                // From the welcome screen, saved state replaces the extras: the flags are cleared,
                // then reinitAfterBack reloads the fields from preferences, so isVehicleSelected
                // ends up as its stored value. From selection, the extras are saved instead.
                if (intent.getStringExtra("isFrom")
                        .equalsIgnoreCase("isFromWelcome")) {
                    GlobalVariables.isBackFromViewer = false;
                    isVehicleSelected = false;
                    ifBackFromVehicleSelection = false;
                    reinitAfterBack();
                } else {
                    saveVehicleData();
                }
                // A known body style code skips the Parse lookup. With a selected vehicle the
                // download starts now; otherwise Next is only highlighted.
                if (bodyStyle != null) {
                    bodyStyleCodes.add(bodyStyle);
                    isVINDecoded = true;
                    initDamageViewer();
                    if (isVehicleSelected) {
                        showProgress(getString(R.string.select_vehicle_processing));
                        new MyDownloadTask().execute();
                    } else {
                        findViewById(R.id.vehicleIdentificationNext)
                                .setBackgroundResource(
                                        R.drawable.button_bg_selector);
                    }

                } else {
                    // Without a body style code, a selected vehicle has its code looked up in
                    // Parse by vehicle id and style model, and that lookup's callback starts the
                    // download.
                    if (isVehicleSelected) {
                        showProgress(getString(R.string.select_vehicle_processing));
                        fetchFromParse(
                                vehicleId,
                                intent.getStringExtra("styleModel"));

                    } else {
                        findViewById(R.id.vehicleIdentificationNext)
                                .setBackgroundResource(
                                        R.drawable.button_bg_selector);

                    }
                }

            }

        }
    }

    /**
     * Shows the vehicle text, then stores the vehicle fields and flags in "vinDetails" so that
     * reinitAfterBack can restore them. The saved yearMakeModel is read back from the text view
     * after it has been set. uniqueFileIds must have an entry here. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void saveVehicleData() {
        findViewById(R.id.yearMakeModelText).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.yearMakeModelText))
                .setText(yearMakeModel);
        if (style != null && !style.isEmpty()) {
            findViewById(R.id.styleText).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.styleText)).setText(style);
        SharedPreferences prefs = this.getSharedPreferences(
                "vinDetails", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(SHOW_EDMUNDS,
                        findViewById(R.id.edmundsImage).getVisibility() == View.VISIBLE)
                .putBoolean(IS_VIN_DECODED, isVINDecoded).putInt("year", year)
                .putString("make", make).putString("model", model)
                .putString("style", style).putString("yearMakeModel", 
                        ((TextView) findViewById(R.id.yearMakeModelText)).getText().toString())
                .putBoolean(IS_VEHICLE_SELECTED, isVehicleSelected).putBoolean(IS_SHOWING_LOCAL, showingLocal)
                .putBoolean(IS_VEHICLE_DOWNLOADED, downloadComplete).putBoolean(IS_VEHICLE_DOWNLOAD_FAILED, downloadFailed)
                .putString(CLIP_CODE, uniqueFileIds.get(0)).putString(BODY_STYLE, bodyStyle).apply();
    }

    /**
     * Restores fields and the screen from "vinDetails". When nothing was saved, downloadFailed
     * reads as true and downloadComplete as false, so the first Next click retries a download
     * instead of opening the viewer.
     */
    private void reinitAfterBack() {

        SharedPreferences prefs = this.getSharedPreferences(
                "vinDetails", Context.MODE_PRIVATE);
        vinNumber = prefs.getString(VIN_NUMBER, "");

        boolean showingEdmunds = prefs.getBoolean(SHOW_EDMUNDS, false);
        isVINDecoded = prefs.getBoolean(IS_VIN_DECODED, false);
        isVehicleSelected = prefs.getBoolean(IS_VEHICLE_SELECTED, false);
        showingLocal = prefs.getBoolean(IS_SHOWING_LOCAL, false);

        /*
         * Re-init the local graphics notice in UI
         */
        findViewById(R.id.genericVehicleText).setVisibility(View.GONE);
        // The notice about bundled graphics is shown only if local graphics were in use, and
        // tapping it explains them in an alert.
        if (showingLocal) {
            findViewById(R.id.genericVehicleText)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.genericVehicleText).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GTDUtility.showSimpleAlert(
                                    VehicleIdentificationActivity.this,
                                    getString(R.string.showing_local_graphics_title),
                                    getString(R.string.showing_local_graphics),
                                    getString(R.string.button_okay));
                        }
                    });

        }

        // Restored data is not a new VIN, so a later gotoDamageViewer brings the existing viewer
        // forward unless something else sets this flag again.
        isVINChanged = false;
        year = prefs.getInt("year", 0);
        make = prefs.getString("make", "");
        model = prefs.getString("model", "");
        style = prefs.getString("style", "");
        uniqueFileIds = new ArrayList<String>();
        // uniqueFileIds gets exactly one entry here: the saved vehicle id, or an empty string.
        uniqueFileIds.add(prefs.getString(CLIP_CODE, ""));
        bodyStyle = prefs.getString(BODY_STYLE, "");
        downloadComplete = prefs.getBoolean(IS_VEHICLE_DOWNLOADED, false);
        downloadFailed = prefs.getBoolean(IS_VEHICLE_DOWNLOAD_FAILED, true);

        // Next is enabled only when a decode had finished before; otherwise it is grey and
        // disabled.
        if (isVINDecoded) {
            findViewById(R.id.vehicleIdentificationNext).setBackgroundResource(
                    R.drawable.button_bg_selector);
            findViewById(R.id.vehicleIdentificationNext).setEnabled(true);

        } else {
            findViewById(R.id.vehicleIdentificationNext).setBackgroundResource(
                    R.drawable.skip_rectangle_button);
            findViewById(R.id.vehicleIdentificationNext).setEnabled(false);
        }

        if (showingEdmunds) {
            findViewById(R.id.edmundsImage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.edmundsImage).setVisibility(View.INVISIBLE);
        }

        // Same year/make/model join as elsewhere. Year 2015, make "A" and model "B" give "2015 A
        // B"; year 0 gives "A B".
        StringBuffer sb = new StringBuffer();
        if (year != 0)
            sb.append(year + " ");
        if (make != null)
            sb.append(make);
        if (model != null)
            sb.append(" " + model);
        yearMakeModel = sb.toString().trim();

        findViewById(R.id.yearMakeModelText).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.yearMakeModelText)).setText(yearMakeModel);
        ((TextView) findViewById(R.id.styleText)).setText(style);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("VIN", "onActivityResult");
        if (requestCode == SCAN_VIN) {
            // Barcode scanning results
            if (resultCode == RESULT_OK) {
                // Any successful scan marks the VIN as changed, even one rejected below, so the
                // next viewer start reinitialises the viewer.
                isVINChanged = true;
                if (data != null) {

                    GTDUtility.saveMetrics(getString(R.string.pm_vinscansuccessful));

                    String strSearchText = data.getStringExtra("SCAN_RESULT");
                    Log.d("Scan", String.valueOf(strSearchText));

                    if (strSearchText == null) {
                        GTDUtility
                                .showSimpleAlert(
                                        this,
                                        null,
                                        getString(R.string.vin_scan_error_message),
                                        getString(R.string.alert_button_ok));
                    } else {
                        vinNumber = strSearchText;
                        int length = vinNumber.length();
                        // 18-character scan with a leading I
                        if (length > 17 && length == 18) {
                            if ("I".equalsIgnoreCase(vinNumber.substring(0, 1))) {
                                vinNumber = vinNumber.substring(1);
                            }
                        }
                        // checking length 17 to call VIS
                        if (vinNumber.length() == 17) {

                            // Decoding needs the network. Without it only an alert is shown; the
                            // VIN stays stored but is not decoded.
                            if (!GTDUtility.isNetworkAvailable(this)) {
                                GTDUtility
                                        .showSimpleAlert(
                                                this,
                                                getString(R.string.no_network_title),
                                                getString(R.string.no_network_message),
                                                getString(R.string.alert_close));

                            } else {
                                // PROCESS_VIN runs doInBackground on a worker thread;
                                // onPostExecute_NextTask then reads the VIS reply.
                                new AsynchronousTask(this, PROCESS_VIN, true)
                                        .execute();
                            }

                        } else {

                            GTDUtility.showSimpleAlert(this, null,
                                    getString(R.string.vin_scan_error_message),
                                    getString(R.string.alert_button_ok));

                        }
                    }
                } else {

                    GTDUtility.showSimpleAlert(this, null,
                            getString(R.string.vin_scan_error_message),
                            getString(R.string.alert_button_ok));
                }

            }
        } else if (requestCode == REQUEST_DAMAGE_VIEWER) {

            // Result of the reinit start. Clearing these flags lets gotoDamageViewer take the
            // reorder branch, provided isBackFromViewer is still set, since the earlier call
            // already cleared isVINChanged.
            GTDUtility.copyLogoImage(this);
            // The reinit start has closed: the screen is usable again and the viewer is brought
            // to the front for the new vehicle.
            isFinishingPlugin = false;
            isNextClicked = false;
            ifBackFromVehicleSelection = false;
            gotoDamageViewer();
        }
    }


    @Override
    public void onBackPressed() {
        // When no reinit start is pending, back opens OverviewStepsActivity with CLEAR_TOP instead
        // of the default back action. It also resets isBackFromViewer, so the next viewer start is
        // a fresh one.
        if (!isFinishingPlugin) {
            GlobalVariables.isBackFromViewer = false;
            Intent intent = new Intent(this, OverviewStepsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
        }
    }

    public void whereIsVINClicked(View view) {
        Intent intent = new Intent(this, ShowVINActivity.class);
        startActivity(intent);
    }

    /**
     * Opens an edit dialog; reaching 17 characters closes it and starts the decode, so no confirm
     * button is used.
     */
    public void enterVINClicked(View view) {
        vinAlertDialog = GTDUtility.showSimpleAlertWithEdit(this,
                getString(R.string.vin_entry_title),
                getString(R.string.vin_entry_message),
                getString(R.string.button_cancel), new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.d("Vin changing", "VIN changed");
                        // Only a length of exactly 17 triggers the decode, and every edit that
                        // lands on 17 triggers it again.
                        if (s.length() == 17) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vinAlertDialog
                                    .findViewById(R.id.alertEdit)
                                    .getWindowToken(), 0);
                            // The keyboard is hidden before the dialog is cancelled, while the
                            // edit view and its window token still exist.
                            cancelVINClicked(null);
                            vinNumber = s.toString();

                            if (!GTDUtility
                                    .isNetworkAvailable(VehicleIdentificationActivity.this)) {
                                GTDUtility
                                        .showSimpleAlert(
                                                VehicleIdentificationActivity.this,
                                                getString(R.string.no_network_title),
                                                getString(R.string.no_network_message),
                                                getString(R.string.alert_close));

                            } else {

                                GTDUtility
                                        .saveMetrics(getString(R.string.pm_vinmanuallyentered));

                                // A typed VIN replaces any selected vehicle, so Next logs the VIN
                                // metric and the viewer is reinitialised.
                                isVINChanged = true;
                                isVehicleSelected = false;
                                new AsynchronousTask(
                                        VehicleIdentificationActivity.this,
                                        PROCESS_VIN, true).execute();
                            }

                        }
                    }
                }

        );
        // Keeps the soft keyboard open as soon as the entry dialog appears.
        vinAlertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Does nothing when the dialog was never opened or is already closed; the TextWatcher calls it
     * with a null view.
     */
    public void cancelVINClicked(View view) {
        if (vinAlertDialog != null && vinAlertDialog.isShowing()) {
            vinAlertDialog.cancel();
        }
    }

    /**
     * The order of checks matters. A failed download is retried first; after that Next acts only
     * when downloadComplete is set, and a missing decode shows an alert. While a download runs,
     * downloadComplete is false and a tap does nothing.
     */
    public void vehicleIdentificationNextClicked(View view) {
        /* retry a failed download */
        if (downloadFailed) {
            // The horizontal bar is shown up front, so the task's progress updates fill this bar
            // instead of creating another.
            showHorizontalProgress(this,
                    getString(R.string.select_vehicle_downloading_graphics),
                    100, 0);
            new MyDownloadTask().execute();

        } else if (downloadComplete) {
            if (!isVINDecoded) {
                GTDUtility.showSimpleAlert(this,
                        getString(R.string.vin_required_title),
                        getString(R.string.vin_required_message),
                        getString(R.string.alert_button_ok));

            } else {
                // Metric detail such as "2015-A-B"; the metric name depends on whether the vehicle
                // came from selection or from a VIN.
                String strVehicle = year + "-" + make + "-" + model;
                Log.d("Maaco", "In vehicleIdentificationNextClicked() isVehicleSelected : " + isVehicleSelected);
                if (isVehicleSelected) {
                    GTDUtility.saveDetailsMetrics(
                            getString(R.string.pm_ymmnextbuttonclicked),
                            strVehicle);
                } else {
                    GTDUtility.saveDetailsMetrics(
                            getString(R.string.pm_vinnextbuttonclicked),
                            strVehicle);
                }

                // While the developer option that finishes every activity on leaving is on,
                // navigation is held back, and the dialog's single button opens the developer
                // settings.
                int isFinish = Settings.System.getInt(getApplicationContext()
                        .getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES,
                        0);
                if (isFinish == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .create();
                    alertDialog.setTitle(getString(R.string.developer_options_title));
                    alertDialog.setMessage(getString(R.string.developer_options_message));
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                            getString(R.string.button_developer_options),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startActivity(new Intent(
                                            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                }
                            });
                    alertDialog.show();
                } else {
                    // This is set once per viewer start and cleared when a reinit start returns,
                    // so only the first Next click navigates.
                    if (!isNextClicked) {
                        isNextClicked = true;
                        // The logo is copied before the viewer starts. saveVehicleData then stores
                        // the current vehicle so that a rebuilt screen can show it.
                        GTDUtility.copyLogoImage(this);
                        getSharedPreferences("vinDetails", MODE_PRIVATE);

                        gotoDamageViewer();
                        saveVehicleData();
                    }
                }
            }
        }
    }

    /**
     * Chooses how PluginActivity is shown. The first time, with isBackFromViewer false, it sets
     * the flag and starts the viewer normally. Later, a changed VIN or a return from selection
     * starts the viewer for a result with reinit=true and no animation; otherwise the running
     * viewer is brought to the front. isVINChanged is cleared on every path, so only one start per
     * change reinitialises the viewer.
     */
    private void gotoDamageViewer() {

        Intent intent = new Intent(this, PluginActivity.class);

        boolean bReinit = false;
        if (GlobalVariables.isBackFromViewer) {
            if (isVINChanged || ifBackFromVehicleSelection) {
                bReinit = true;
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PluginActivity.showingProgress = false;
                startActivity(intent);
            }
        } else {
            GlobalVariables.isBackFromViewer = true;
            startActivity(intent);

        }

        if (bReinit) {
            intent.putExtra("reinit", true);
            // While this is set, onBackPressed does nothing, so back cannot leave during the
            // reinit start. onActivityResult clears it when the start returns.
            isFinishingPlugin = true;
            PluginActivity.showingProgress = false;

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_DAMAGE_VIEWER);
        }
        isVINChanged = false;
    }

    /**
     * Starts the scanner through a custom intent action. The VIN comes back as SCAN_RESULT to
     * onActivityResult under SCAN_VIN.
     */
    public void scanVINClicked(View v) {

        GTDUtility.saveMetrics(getString(R.string.pm_scanvinbuttonclicked));

        Intent intent = new Intent("com.google.zxing.client.android.MaacoSCAN");
        intent.putExtra("skipScanDetails", true);
        intent.putExtra("showVINDetails", false);
        startActivityForResult(intent, SCAN_VIN);
    }

    /**
     * CLEAR_TOP reuses a SelectYearActivity that is already in the task's stack instead of adding
     * another.
     */
    public void selectVehicleClicked(View v) {
        Intent intent = new Intent(this, SelectYearActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Parses a VIS reply and starts the Parse lookup. A "Request" key marks an error reply and
     * throws, which onPostExecute_NextTask turns into an Edmunds decode. The FileID is split by
     * position: "ABCD12" gives vehicle id "ABCD" and style model "12", and a FileID shorter than 6
     * characters throws, which also leads to Edmunds. The FileID is taken from the top level, from
     * the first Styles entry, or from that entry's first Results item; if none is found, no lookup
     * starts.
     */
    private void readResponseFromAPI() throws Exception {

        if (jsonResponse != null) {

            if (jsonResponse.has("Request")) {
                throw new Exception("Webservice not up");

            }

            // optInt and optString give 0 or empty text when a field is absent.
            year = jsonResponse.optInt("Year");
            make = jsonResponse.optString("Make");
            model = jsonResponse.optString("Model");

            String styleModel = null;
            String vehicleId = null;
            if (jsonResponse.has("FileID")) {
                vehicleId = jsonResponse.optString("FileID").substring(0, 4);
                styleModel = jsonResponse.optString("FileID").substring(4, 6);

                uniqueFileIds = new ArrayList<String>();
                uniqueFileIds.add(vehicleId);
                bodyStyleCodes = new ArrayList<String>();
                style = "";
                fetchFromParse(vehicleId, styleModel);
            } else if (jsonResponse.has("Styles")) {

                // only one Style as a response
                JSONArray arr = jsonResponse.optJSONArray("Styles");
                if (arr != null && arr.length() > 0) {
                    JSONObject obj = (JSONObject) arr.get(0);

                    if (obj != null) {

                        if (obj.has("FileID") || obj.has("Results")) {

                            if (obj.has("FileID")) {
                                vehicleId = obj.optString("FileID").substring(0,
                                        4);
                                styleModel = obj.optString("FileID").substring(
                                        4, 6);
                            } else {
                                JSONArray results = obj.optJSONArray("Results");
                                if (results != null) {
                                    vehicleId = ((JSONObject) results.get(0))
                                            .optString("FileID").substring(0, 4);
                                    styleModel = ((JSONObject) results.get(0))
                                            .optString("FileID").substring(4, 6);
                                }
                            }
                            style = "";
                            fetchFromParse(vehicleId, styleModel);
                        }
                    }

                }
            }
            // Any VIS reply that gets this far marks the vehicle as not selected.
            isVehicleSelected = false;

        }
    }

    @Override
    public void onPreExecute(Integer taskId) {

    }

    /**
     * Runs on a worker thread and only fills jsonResponse; the UI callbacks act on the result.
     */
    @Override
    public void doInBackground(Integer taskId) throws Exception {
        if (taskId == PROCESS_VIN) {

            try {
                // Set VIN number
                JSONObject param = new JSONObject();
                // The request body is a one-element array: [{"key":"VIN","value":<vin>}].
                param.put("key", "VIN");
                param.put("value", vinNumber);

                JSONArray jsonReq = new JSONArray();
                jsonReq.put(param);

                // Call VIS; a failed call leaves no reply from an earlier VIN.
                jsonResponse = null;
                jsonResponse = HttpXMLUtility.secureLoadData(
                        HttpXMLUtility.VIS_API_URL, "igetdecode", jsonReq);

            } catch (IOException e) {
                // An IOException is logged and leaves jsonResponse null, which
                // onPostExecute_NextTask treats as a VIS failure. Other exceptions propagate out
                // of this method.
                e.printStackTrace();
                System.out.println(e.getMessage());
            }
        } else if (taskId == PROCESS_VIN_EDMUND) {

            try {
                // The VIS reply is not fallback data, so a failed call leaves none.
                jsonResponse = null;
                // The Edmunds URL is the base plus "vins/<vin>?". Any exception leaves
                // jsonResponse null, and onPostExecute reports that as a decode error.
                String edmundURL = HttpXMLUtility.EDMUNDS_API_URL + "vins/"
                        + vinNumber + "?";
                jsonResponse = HttpXMLUtility.callEdmunds(edmundURL);
            } catch (Exception e) {
                // Handled outside
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer taskId) {

    }

    @Override
    public void onPostExecute(Integer taskId) {

        // Handles the Edmunds reply; for any other task it hides the Edmunds mark.
        if (taskId == PROCESS_VIN_EDMUND) {
            try {

                if (jsonResponse != null) {
                    JSONObject categoriesObj = jsonResponse
                            .optJSONObject("categories");
                    if (categoriesObj != null) {
                        vehicleStyle = categoriesObj.optString("vehicleStyle");
                    }

                    // numOfDoors is 0 when absent, which gives a lookup key such as "0Sedan".
                    int numOfDoors = jsonResponse.optInt("numOfDoors");

                    // The year comes from the first entry of years; a missing array leaves the
                    // previous year in place.
                    JSONArray arrYears = jsonResponse.optJSONArray("years");
                    if (arrYears != null && arrYears.length() > 0) {
                        year = arrYears.optJSONObject(0).getInt("year");
                    }
                    JSONObject makeObj = jsonResponse.optJSONObject("make");
                    if (makeObj != null) {
                        make = makeObj.optString("name");
                    }
                    JSONObject modelObj = jsonResponse.optJSONObject("model");
                    if (modelObj != null) {
                        model = modelObj.optString("name");
                    }
                    StringBuffer sb = new StringBuffer();
                    if (year != 0)
                        sb.append(year + " ");
                    if (make != null)
                        sb.append(make);
                    if (model != null)
                        sb.append(" " + model);
                    yearMakeModel = sb.toString().trim();
                    style = "";
                    isVehicleSelected = false;
                    // The body style is found asynchronously in Parse, whose callback then starts
                    // the download.
                    fetchEdmundsMappingFromParse(numOfDoors);

                } else {
                    GTDUtility.showSimpleAlert(this, null,
                            getString(R.string.vin_decode_error_message),
                            getString(R.string.alert_button_ok));
                }
            } catch (Exception e) {
                GTDUtility.showSimpleAlert(this, null,
                        getString(R.string.vin_decode_error_message),
                        getString(R.string.alert_button_ok));
            }
            // Set after the try, so the mark is shown for every Edmunds result, decoded or not.
            findViewById(R.id.edmundsImage).setVisibility(View.VISIBLE);

        } else
            findViewById(R.id.edmundsImage).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onException(Exception e, Integer taskId) {
        // Handled Outside
    }

    @Override
    public String getMsg(Integer taskId) {
        String msg = "";
        // Both decode tasks show the same processing message; any other task gets an empty one.
        if (taskId == PROCESS_VIN || taskId == PROCESS_VIN_EDMUND) {
            msg = getString(R.string.select_vehicle_processing_vin);
        }
        return msg;

    }

    @Override
    public void onPostExecute_NextTask(Integer taskId) {
        // Outcome of VIS: a usable reply enables Next and goes on to Parse, while a null reply or
        // any exception from readResponseFromAPI starts the Edmunds fallback.
        if (taskId == PROCESS_VIN) {
            try {
                if (jsonResponse != null) {
                    readResponseFromAPI();
                    findViewById(R.id.vehicleIdentificationNext)
                            .setBackgroundResource(
                                    R.drawable.button_bg_selector);
                    findViewById(R.id.vehicleIdentificationNext).setEnabled(
                            true);
                } else {
                    new AsynchronousTask(this, PROCESS_VIN_EDMUND).execute();
                }
            } catch (Exception e) {
                new AsynchronousTask(this, PROCESS_VIN_EDMUND).execute();
            }
        } else if (taskId == PROCESS_VIN_EDMUND) {
        }
    }

    /*
     * get the auda explore body style code
     */

    private void fetchEdmundsMappingFromParse(final int numOfDoors) {
        // Loads the whole Edmunds-to-body-style table without a filter, then looks up a key made
        // of the door count and the style with spaces removed; 4 doors and "Crew Cab" give
        // "4CrewCab". A key missing from the table leaves bodyStyle null. An error or an empty
        // table leads to one retry.
        ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
                getString(R.string.pf_edmunds_to_ae_body_style_class));
        bodyStyleMap.clear();
        queryStyleCode.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {

                if (e == null && results != null && results.size() > 0) {
                    for (ParseObject result : results) {
                        bodyStyleMap.put(
                                result.getString(getString(R.string.pf_edmunds_style_key)),
                                result.getString(getString(R.string.pf_auda_explore_style_key)));
                    }
                    String edmundsKey = (numOfDoors + vehicleStyle).toString()
                            .replace(" ", "");
                    bodyStyle = bodyStyleMap.get(edmundsKey);

                    ((TextView) findViewById(R.id.styleText)).setText(style);
                    // Edmunds gives no vehicle id, so uniqueFileIds holds an empty id. The first
                    // S3 prefix is then "/<code>/Graphics.zip", which falls back to
                    // "<code>/Graphics.zip".
                    uniqueFileIds = new ArrayList<String>();
                    bodyStyleCodes = new ArrayList<String>();
                    uniqueFileIds.add("");
                    bodyStyleCodes.add(bodyStyle);
                    isVINDecoded = true;
                    // PluginActivity.path is set before the download, because MyDownloadTask
                    // unpacks into it.
                    initDamageViewer();
                    findViewById(R.id.edmundsImage).setVisibility(View.VISIBLE);
                    new MyDownloadTask().execute();

                } else {

                    retryEdmundsMappingFromParse(numOfDoors);
                }
            }
        });
    }

    /*
     * get the auda explore body style code
     */
    private void retryEdmundsMappingFromParse(final int numOfDoors) {
        // Same as fetchEdmundsMappingFromParse but with no further retry: a second failure changes
        // nothing on screen and starts no download.
        ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
                getString(R.string.pf_edmunds_to_ae_body_style_class));
        bodyStyleMap.clear();
        queryStyleCode.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {

                if (e == null && results != null && results.size() > 0) {
                    for (ParseObject result : results) {
                        bodyStyleMap.put(
                                result.getString(getString(R.string.pf_edmunds_style_key)),
                                result.getString(getString(R.string.pf_auda_explore_style_key)));
                    }
                    String edmundsKey = (numOfDoors + vehicleStyle).toString()
                            .replace(" ", "");
                    bodyStyle = bodyStyleMap.get(edmundsKey);

                    ((TextView) findViewById(R.id.styleText)).setText(style);
                    uniqueFileIds = new ArrayList<String>();
                    bodyStyleCodes = new ArrayList<String>();
                    uniqueFileIds.add("");
                    bodyStyleCodes.add(bodyStyle);
                    isVINDecoded = true;
                    initDamageViewer();
                    findViewById(R.id.edmundsImage).setVisibility(
                            View.VISIBLE);
                    new MyDownloadTask().execute();

                }
            }
        });
    }

    /**
     * fetch the filenames and bodystyleCode corresponding to vehicles from
     * Parse
     *
     * @param vehicleId
     * @param styleModel
     */
    private void fetchFromParse(String vehicleId, String styleModel) {

        // Shows a spinner, which the first progress update of the download replaces with a bar.
        showProgress(getString(R.string.select_vehicle_processing));
        uniqueFileIds = new ArrayList<String>();
        uniqueFileIds.add(vehicleId);
        bodyStyleCodes = new ArrayList<String>();
        ParseQuery<ParseObject> queryStyleCode = new ParseQuery<ParseObject>(
                getString(R.string.pf_body_style_mapping_class));
        queryStyleCode.whereEqualTo(
                getString(R.string.pf_vehicle_id_key), vehicleId);
        queryStyleCode.whereEqualTo(
                getString(R.string.pf_style_model_key), styleModel);
        queryStyleCode.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                // bodyStyle is reset first, so an error or an empty result downloads with an empty
                // code: the prefix "ABCD//Graphics.zip", then the fallback "/Graphics.zip".
                bodyStyle = "";
                if (e == null && results != null && results.size() > 0) {
                    ParseObject result = results.get(0);
                    if (result != null) {
                        bodyStyle = result.getString(getString(R.string.pf_body_style_code_key));
                        bodyStyleCodes.add(bodyStyle);
                    }
                }
                StringBuffer sb = new StringBuffer();
                if (year != 0)
                    sb.append(year + " ");
                if (make != null)
                    sb.append(make);
                if (model != null)
                    sb.append(" " + model);
                yearMakeModel = sb.toString().trim();
                // Reaching this callback counts as decoded even when no code was found; the
                // download result then decides whether Next stays enabled.
                isVINDecoded = true;
                initDamageViewer();
                new MyDownloadTask().execute();

            }
        });
    }

    /**
     * Sets PluginActivity.path to the external unzip folder with a trailing slash. MyDownloadTask
     * unpacks into this path, so the lookup paths call this before starting the download.
     */
    private void initDamageViewer() {

        PluginActivity.path = GTDUtility.getExternalUnzippedFileLoc(this)
                .getAbsolutePath() + "/";
        GTDUtility.copyLogoImage(this);
    }

    private ProgressDialog progress;

    /**
     * Replaces any open dialog, so progress refers to at most one dialog. Errors while showing are
     * swallowed.
     */
    public void showProgress(String title) {
        hideProgress();
        progress = new ProgressDialog(this, R.style.ProgressTheme);
        try {
            if (progress != null) {
                progress.setMessage(title);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Percent bar from 0 to max with the number text hidden. The title and message text are
     * restyled after show, and each only if it is found.
     */
    protected void showHorizontalProgress(Activity activity, String title,
            int max, int currentprogress) {
        hideProgress();
        showingHorizontal = true;
        progress = new ProgressDialog(activity, R.style.ProgressTheme);
        try {

            progress.setMessage(title);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(max);
            progress.setProgressNumberFormat(null);
            progress.setProgress(currentprogress);

            progress.setIndeterminate(false);
            progress.show();

            TextView defaultTitle = (TextView) progress.findViewById(
                    android.R.id.title);
            if (defaultTitle != null) {
                defaultTitle.setTextAppearance(this,
                        R.style.textAppearanceMedium);
            }

            TextView defaultMesg = (TextView) progress.findViewById(
                    android.R.id.message);
            if (defaultMesg != null) {
                defaultMesg.setTextAppearance(this,
                        R.style.textAppearanceMedium);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Also clears showingHorizontal, so the next progress update from a running download creates a
     * new bar.
     */
    @Override
    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.cancel();
            }
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }
        progress = null;
        showingHorizontal = false;
    }

    /**
     * Downloads and unpacks the graphics for the first uniqueFileIds entry and bodyStyle.
     * onPreExecute runs on the UI thread, doInBackground sets the shared flags on a worker,
     * onProgressUpdate drives the dialog, and onPostExecute saves state and enables or disables
     * Next.
     */
    class MyDownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the worker starts, so a Next tap during the download does nothing.
            downloadComplete = false;
            showingLocal = false;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Any download makes the next viewer start a reinit.
            isVINChanged = true;
            downloadFailed = false;

            try {
                // Logs the chosen vehicle and installation to Parse. The save runs in the
                // background and only its success is logged.
                ParseObject vehicleSelected = new ParseObject(getString(R.string.pf_vehicle_selected_class));

                vehicleSelected.put("year", year);
                vehicleSelected.put("make", make);
                vehicleSelected.put("model", model);
                vehicleSelected.put("style", style);
                vehicleSelected.put("bodyStyleCode", bodyStyle);
                vehicleSelected.put(getString(R.string.pf_installation_id_key), ParseInstallation
                        .getCurrentInstallation());
                vehicleSelected.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("VehicleSelected", "logged");
                        }
                    }
                });

                // The keys come from GlobalVariables, which onCreate loads from preferences.
                AmazonS3Client s3Client = new AmazonS3Client(
                        new BasicAWSCredentials(GlobalVariables.amazonAccessKey,
                                GlobalVariables.amazonSecretKey));
                // A configured endpoint (an S3-compatible server) replaces the SDK's default.
                if (GlobalVariables.amazonEndpoint != null) {
                    s3Client.setEndpoint(GlobalVariables.amazonEndpoint);
                    s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
                }
                ListObjectsRequest req = new ListObjectsRequest();
                req.setBucketName(GlobalVariables.amazonBucketName);
                // First tries the vehicle-specific key, such as "ABCD/XY/Graphics.zip". If the
                // listing does not hold exactly one object, the shared "XY/Graphics.zip" is used.
                String prefix = uniqueFileIds.get(0) + "/" + bodyStyle + "/Graphics.zip";
                req.setPrefix(prefix);

                objectListing = s3Client.listObjects(req);

                totalRead = 0;
                if (objectListing.getObjectSummaries().size() != 1) {
                    Log.d("AWS", "No Objects");
                    prefix = bodyStyle + "/Graphics.zip";
                    req.setPrefix(prefix);
                }

                // The listing is repeated in both cases. If it still does not hold exactly one
                // object, nothing is downloaded and the bundled graphics are used below.
                objectListing = s3Client.listObjects(req);
                int size = objectListing.getObjectSummaries().size();
                Log.d("AWS", "No.of objects = " + size);
                if (size == 1) {
                    S3ObjectSummary summary = objectListing.getObjectSummaries()
                            .get(0);
                    long totalToBeTransfered = summary.getSize();
                    GetObjectRequest getReq = new GetObjectRequest(
                            GlobalVariables.amazonBucketName, summary.getKey());

                    S3Object s3Obj = s3Client.getObject(getReq);
                    File newFile = GTDUtility.getExternalZipFileLoc(VehicleIdentificationActivity.this);
                    // Both streams are closed however the copy ends.
                    try (InputStream reader = new BufferedInputStream(
                            s3Obj.getObjectContent());
                         OutputStream writer = new BufferedOutputStream(
                            new FileOutputStream(newFile))) {
                    int read = -1;
                    // 1000 is added to the expected size so the bar stays short of 100% during the
                    // copy. A 99,000-byte object gives 100,000 and tops out at 99%; only the final
                    // update after unzipping completes it.
                    totalToBeTransfered = totalToBeTransfered + 1000;
                    publishProgress(totalRead, (int) totalToBeTransfered);
                    // Copies one byte at a time through buffered streams and reports progress
                    // every 2000 bytes.
                    while ((read = reader.read()) != -1) {
                        totalRead++;
                        if (totalRead % 2000 == 0)
                            publishProgress(totalRead, (int) totalToBeTransfered);
                        writer.write(read);
                    }

                    writer.flush();
                    }

                    Log.d("AWS", "Unzipping");
                    // The zip is unpacked into PluginActivity.path. downloadComplete is set before
                    // the last update, so that update closes the dialog.
                    GTDUtility.getExternalZipFileUnzipped(newFile, PluginActivity.path);
                    GTDUtility.copyLogoImage(VehicleIdentificationActivity.this);
                    Log.d("AWS", "Unzipped");
                    downloadComplete = true;
                    publishProgress((int) totalToBeTransfered, (int) totalToBeTransfered);
                    Log.d("AWS", "Download complete");
                }

            } catch (Exception e) {

                // A failure in listing, copying or unzipping disables Next and marks the download
                // for retry; the local fallback is not tried.
                isVINDecoded = false;
                downloadFailed = true;
                Log.d("AWS", "Exception ==>" + e.getLocalizedMessage());
                return null;
            }
            isVINDecoded = true;
            /*
             * Fall back to the bundled graphics when nothing was downloaded from S3
             */
            if (!downloadComplete) {
                initDamageViewer();
                downloadFailed = false;
                showingLocal = true;
                GTDUtility.getAssetZipFileUnzipped(VehicleIdentificationActivity.this,
                        PluginActivity.path);

                GTDUtility.copyLogoImage(VehicleIdentificationActivity.this);
                downloadComplete = true;
                publishProgress(99, 100);
            }

            return null;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Once the download is complete, any update closes the dialog. Otherwise the first
            // update turns a spinner into the bar, and later updates set the percent.
            if (downloadComplete) {
                hideProgress();
            } else if (!showingHorizontal) {
                showHorizontalProgress(
                        VehicleIdentificationActivity.this,
                        getString(R.string.select_vehicle_downloading_graphics),
                        100, 0);

            } else {
                // Computed in long to avoid int overflow: 50,000 of 100,000 bytes gives 50.
                progress.setProgress((int) ((values[0] * 100L) / values[1]));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // State is saved even after a failure, so a rebuilt screen also restores
            // downloadFailed and retries on Next.
            hideProgress();
            saveVehicleData();
            if (isVINDecoded) {
                findViewById(R.id.vehicleIdentificationNext).setBackgroundResource(
                        R.drawable.button_bg_selector);
                findViewById(R.id.vehicleIdentificationNext).setEnabled(true);

            } else {
                findViewById(R.id.vehicleIdentificationNext).setBackgroundResource(
                        R.drawable.skip_rectangle_button);
                findViewById(R.id.vehicleIdentificationNext).setEnabled(false);

                GTDUtility.showSimpleAlert(VehicleIdentificationActivity.this,
                        getString(R.string.error),
                        "Download of graphics failed.\nPlease retry.",
                        getString(R.string.alert_button_ok));

            }

            GTDUtility.copyLogoImage(VehicleIdentificationActivity.this);
            findViewById(R.id.genericVehicleText).setVisibility(View.GONE);
            // The bundled-graphics notice follows the outcome of this run: hidden first, then
            // shown only when local graphics were used.
            if (showingLocal) {
                findViewById(R.id.genericVehicleText)
                        .setVisibility(View.VISIBLE);
                findViewById(R.id.genericVehicleText).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GTDUtility.showSimpleAlert(
                                        VehicleIdentificationActivity.this,
                                        getString(R.string.showing_local_graphics_title),
                                        getString(R.string.showing_local_graphics),
                                        getString(R.string.button_okay));
                            }
                        });

            }
        }
    }
}
