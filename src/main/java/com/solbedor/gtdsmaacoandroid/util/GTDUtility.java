/*
 * Static helpers shared across the app: loading and saving app-wide state in GlobalVariables,
 * fetching configuration rows and the newest appointment from Parse and copying them into
 * SharedPrefUtil, sending timestamped metric events, preparing graphics folders, building dialogs
 * from one alert layout, and scheduling or cancelling a one-shot reminder alarm. The Parse queries
 * run in the background and fill GlobalVariables only from their callbacks. Callers that need
 * those values must wait for the callback, or for ConfigListener in the configuration case. The
 * file helpers all work under one private directory named after the package, and the graphics
 * subfolder is cleared before each extraction.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.component.OnetimeAlarmReceiver;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Holds only static members and no instance state; every method reads or writes GlobalVariables,
 * SharedPrefUtil, Parse or the file system directly.
 */
public class GTDUtility {

    /**
     * Each KEY_ constant is matched case-insensitively against a configuration row's key column in
     * getParseConfigurations, and selects which GlobalVariables field that row's value is stored
     * in.
     */
    private static final String KEY_USERNAME                = "NGP.Username";
    private static final String KEY_PASSWORD                = "NGP.Password";
    private static final String KEY_BUCKET                  = "Amazon.S3.Bucket";
    private static final String KEY_ACCESS_KEY              = "Amazon.S3.AccessKey";
    private static final String KEY_SECRET_KEY              = "Amazon.S3.SecretKey";
    private static final String KEY_ENDPOINT                = "Amazon.S3.Endpoint";
    private static final String KEY_ORG_ID                  = "OrgID";
    private static final String KEY_APP_TOKEN               = "ZalbeRo.AppToken";
    private static final String KEY_APP_PASSWORD            = "ZalbeRo.AppPassword";
    private static final String KEY_SERVICE_URL             = "ZalbeRo.ServiceURL";
    private static final String KEY_PHONE                   = "Insurance.Contact.Phone";
    private static final String KEY_EMAIL                   = "Insurance.Contact.Email";
    private static final String KEY_AUTOSOURCE_API_VERSION  = "Autosource.API.Version";
    /**
     * Public because the same string is also the SharedPrefUtil key under which the store version
     * from configuration is saved.
     */
    public static final String KEY_VERSION                  = "AndroidVersion";
    private static final String KEY_VEHICLE_MAKES           = "Suppressed.Vehicle.Makes";
    private static final String KEY_SHOW_YELP               = "ShowYelp";
    /**
     * Public because it doubles as the SharedPrefUtil key for the support text saved after
     * configuration loads.
     */
    public static final String KEY_CONTACT_SUPPORT_TEXT     = "ContactSupportText";
    /**
     * Public because it doubles as the SharedPrefUtil key for the accessibility text saved after
     * configuration loads.
     */
    public static final String KEY_ACCESSIBILITIES_TEXT     = "AccessibilityText";


    /**
     * Restores the cached appointment and current shop. savedInstanceState must be non-null,
     * because getSerializable is called on it unconditionally at the end.
     */
    public static void loadApp(final Context context, Bundle savedInstanceState) {
        // The query runs only when no appointment is cached yet, so repeated calls do not refetch
        // once one has been loaded.
        if (GlobalVariables.appointment == null) {
            ParseQuery<ParseObject> appointmentQuery = new ParseQuery<>(context.getString(R.string.pf_appointment_class));
            // Restricts the query to appointments linked to this device's Parse installation.
            appointmentQuery.whereEqualTo(context.getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
            // Includes the shop pointer so the shop's fields come back in the same query and need
            // no second fetch.
            appointmentQuery.include(context.getString(R.string.pf_shop_id));
            // Newest first, so index 0 in the callback is the most recently created appointment
            // for this installation.
            appointmentQuery.orderByDescending(context.getString(R.string.pf_appointment_created_at));
            // Asynchronous: loadApp returns before this callback runs, so
            // GlobalVariables.appointment can still be null right after the call.
            appointmentQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> appointments, ParseException e) {
                    // An error, a null list or an empty list all leave the appointment unset, with
                    // no retry and no signal to the caller.
                    if (e == null && appointments != null && appointments.size() > 0) {
                        ParseObject object = appointments.get(0);
                        GlobalVariables.appointment = new Appointment();
                        GlobalVariables.appointment.initWithParseObject(context, object);

                        // Saves the appointment date so it can be read later without another
                        // query.
                        SharedPrefUtil.putValues(context, "appointmentDate", GlobalVariables.appointment.getAppointmentDate());
                    }
                }
            });
        }

        SharedPrefUtil.getStringValue(context, "globalShop");

        // Runs synchronously, unlike the appointment query. It reads back the shop that saveApp
        // stored under the same "globalShop" key, and yields null if nothing was saved.
        GlobalVariables.currentShop = (Shop) savedInstanceState.getSerializable("globalShop");
    }

    /**
     * Counterpart of loadApp: the "globalShop" key must match the one loadApp reads, and the
     * stored shop is cast back to Shop there.
     */
    public static void saveApp(Context context, Bundle savedInstanceState) {
        savedInstanceState.putSerializable("globalShop", GlobalVariables.currentShop);
    }

    /**
     * Records one event row in the MetricsData class, stamped with the current time formatted in
     * UTC.
     */
    public static void saveMetrics(String eventName) {
        Calendar cal = Calendar.getInstance();

        Date date = new Date(cal.getTimeInMillis());

        String eventDate = null;

        try {
            // UTC gives every device the same clock for the stamp; for example, 09:30 local time
            // in a zone five hours behind UTC is stored as 14:30:00.
            eventDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(date, "UTC", "MM-dd-yyyy HH:mm:ss");
        } catch (Exception e) {
            // If formatting fails, eventDate stays null and the row is still saved, just without a
            // date.
            e.printStackTrace();
        }

        ParseObject metricsDataObject = new ParseObject("MetricsData");
        metricsDataObject.put("installation", ParseInstallation.getCurrentInstallation());
        metricsDataObject.put("eventName", eventName);
        metricsDataObject.put("eventDate", eventDate);
        try {
            // Saving is asynchronous, and neither success nor failure is reported back to the
            // caller.
            metricsDataObject.saveInBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveMetrics, except that the row also carries a free-form "details" string.
     */
    public static void saveDetailsMetrics(String eventName, String eventDetails) {
        Calendar cal = Calendar.getInstance();

        Date date = new Date(cal.getTimeInMillis());

        String eventDate = null;

        try {
            eventDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(date, "UTC", "MM-dd-yyyy HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ParseObject metricsDataObject = new ParseObject("MetricsData");
        metricsDataObject.put("installation", ParseInstallation.getCurrentInstallation());
        metricsDataObject.put("eventName", eventName);
        metricsDataObject.put("details", eventDetails);
        metricsDataObject.put("eventDate", eventDate);
        // Unlike saveMetrics, this call is not wrapped in a try block, so an exception thrown
        // synchronously here reaches the caller.
        metricsDataObject.saveInBackground();
    }

    /**
     * Returns true as soon as any network reports CONNECTED. Connecting, suspended and
     * disconnected states all count as unavailable.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        // Also reached when the connectivity service or the network list is null.
        return false;
    }

    /* Returns date object of string in yyyy-MM-dd'T'HH:mm:ss format
     */
    @SuppressLint("SimpleDateFormat")
    public static Date getStringAsDate(String str_date) throws Exception {
        // The pattern has no zone field, so the string is read in the device's default time zone.
        // Text that does not fit the pattern makes parse throw, which propagates to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = formatter.parse(str_date);

        return date;
    }

    public static Date getStringAsDateOfFormat(String str_date, String format) throws Exception {
        // Locale.US keeps month and day names in English, so a pattern such as "MMM dd" parses the
        // same on any device language.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        Date date = formatter.parse(str_date);

        return date;
    }

    /* Returns string of a date in specified format. If timezone is null then it will be default one
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDateInSpecifiedTimeZoneAndFormat(Date date, String timeZone, String format) throws Exception {
        // The default locale applies here, so name fields such as "MMM" follow the device
        // language.
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        // set timezone
        if (timeZone != null)
            formatter.setTimeZone(TimeZone.getTimeZone(timeZone));

        // Example: a date at 14:05:09 UTC with timeZone "UTC" and format "HH:mm:ss" gives
        // "14:05:09". An unrecognised zone ID falls back to GMT in TimeZone.getTimeZone.
        String dt = formatter.format(date);

        return dt;
    }

    public static boolean validateEmail(String inputMail) {
        Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
        return pattern.matcher(inputMail).matches();
    }

    public static File getAppDataLoc(Context context) {
        // getDir creates the directory if it is missing and places it under the app's private data
        // area, so mkdir usually has nothing left to do.
        File fileFolder = new File(context.getDir(context.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath());
        fileFolder.mkdir();

        return fileFolder;
    }

    public static File getExternalZipFileLoc(Context context) {
        // Uses the same private directory as getAppDataLoc, so the zip file and the unzipped
        // folder are siblings.
        File fileFolder = new File(context.getDir(context.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath());
        fileFolder.mkdirs();
        // Only builds the path "<graphics_name>.zip" inside that directory; the file itself is not
        // created here.
        File newFile = new File(fileFolder, context.getString(R.string.graphics_name) + ".zip");

        return newFile;
    }

    public static File getExternalUnzippedFileLoc(Context context) {
        // The unzipped graphics live in a subfolder named by the graphics_name string resource,
        // and mkdirs creates it on first use.
        File fileFolder = new File(context.getDir(context.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath() + "/" + context.getString(R.string.graphics_name) + "/");
        fileFolder.mkdirs();

        return fileFolder;
    }

    /**
     * Removes the Car and Masks folders before extracting, so images from an earlier archive that
     * are absent from this one do not linger. Returns the target folder.
     */
    public static File getExternalZipFileUnzipped(File zip, String fileLoc) {
        deleteAllFiles(new File(fileLoc + "/Car"));
        deleteAllFiles(new File(fileLoc + "/Masks"));
        DeCompress deCompressed = new DeCompress(zip.getAbsolutePath() + "/", fileLoc);
        deCompressed.unzip();

        return new File(fileLoc);
    }

    /**
     * Same clean-then-extract sequence as getExternalZipFileUnzipped, but the archive is the
     * Graphics.zip bundled in the app's assets rather than a downloaded file.
     */
    public static File getAssetZipFileUnzipped(Context context, String fileLoc) {
        deleteAllFiles(new File(fileLoc + "/Car"));
        deleteAllFiles(new File(fileLoc + "/Masks"));

        // The logo is copied from assets into the graphics folder before extraction starts.
        copyLogoImage(context);

        AssetManager assetManager = context.getAssets();

        InputStream zipFile = null;
        try {
            zipFile = assetManager.open("Graphics.zip");
        } catch (IOException e) {
            // An asset that cannot be opened is only logged, and zipFile stays null when it
            // reaches DeCompress.
            Log.d("error", e.getMessage());
        }

        DeCompress deCompressed = new DeCompress(zipFile, fileLoc);
        deCompressed.unzip();

        return new File(fileLoc);
    }

    /**
     * Maps an index to the mask file named at that position in the graphic_masks array. Returns
     * null when the index is past the end or that entry is empty; a negative index throws.
     */
    public static File getExternalMask(Context context, String fileLoc, int index) {
        String[] names = context.getResources().getStringArray(R.array.graphic_masks);

        // The path is plain concatenation, so fileLoc and mask_folder must already carry their
        // separators; fileLoc "/g/" with mask_folder "Masks/" and name "m.png" gives
        // "/g/Masks/m.png".
        return ((index < names.length) && !"".equals(names[index])) ?
                new File(fileLoc + context.getString(R.string.mask_folder) + names[index]) : null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is closed
     * here; the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Method to get the state (admin area) of a location (Reverse Geo coding)
     *
     * @param context
     * @param loc
     * @return state name, or null if none was found
     */
    public static String getStateFromGeocoder(Context context, Location loc) {
        // Stays null unless the geocoder returns at least one address.
        String stateName = null;

        // Build the geocoder object
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;

        // try to get the location address from the geocoder
        try {
            // Asks for at most one result. This call can block on a network lookup, so it is best
            // kept off the main thread.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
            Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
            // Returns null on lookup failure rather than throwing, so callers only need a null
            // check.
            return null;
        } catch (IllegalArgumentException e2) {
            String errorString = "Illegal arguments " +
                    Double.toString(loc.getLatitude()) +
                    " , " +
                    Double.toString(loc.getLongitude()) +
                    " passed to address service";
            Log.e("LocationSampleActivity", errorString);
            // Latitude or longitude out of range also ends in null, after the bad values are
            // logged.
            return null;
        }

        // we only need one address from the list
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);

            // getAdminArea is the state or province level of the address, and it may itself be
            // null.
            stateName = address.getAdminArea();
        }

        return stateName;
    }

    /**
     * Deletes the directory tree depth-first but keeps every file whose path ends in "Logo.png".
     * If dir does not exist or is not a directory, list returns null and only the final delete
     * runs.
     */
    public static void deleteAllFiles(File dir) {

        String[] children = dir.list();
        if (children != null) {
            int len = children.length;

            String currPath = dir.getAbsolutePath();

            for (int i = 0; i < len; i++) {
                File childFile = new File(currPath + '/' + children[i]);

                // if children is a directory then call again delete function recursively.
                if (childFile.isDirectory()) {
                    // Children must be emptied before their own delete, because File.delete fails
                    // on a non-empty directory.
                    deleteAllFiles(childFile);
                    childFile.delete();
                } else if (childFile.isFile()) {
                    // The logo file survives the cleanup, so it does not have to be copied again
                    // after extraction.
                    if (!childFile.getAbsolutePath().endsWith("Logo.png"))
                        childFile.delete();
                }

            }
        }
        // finally delete toplevel folder
        dir.delete();
    }

    /**
     * Copies one asset to a file path and returns true on success. Any exception is printed and
     * reported as false rather than thrown.
     */
    private static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            // createNewFile returns false without error when the file already exists, and
            // FileOutputStream then truncates it, so an old copy is overwritten.
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the bundled Logo.png into the unzipped graphics folder, overwriting any earlier copy.
     * Failures are only logged.
     */
    public static void copyLogoImage(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("Logo.png");
            String fileName = getExternalUnzippedFileLoc(context).getAbsolutePath() + "/Logo.png";
            File newFile = new File(fileName);
            // Either branch works, because FileOutputStream creates or truncates the file anyway.
            if (newFile.exists())
                newFile.delete();
            else
                newFile.createNewFile();
            OutputStream out = new FileOutputStream(fileName);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch(Exception e) {
            android.util.Log.e("tag", e.getMessage());
        }
    }

    /**
     * Single-button dialog whose button runs the caller's listener. The listener is not wrapped,
     * so the dialog stays open until the caller dismisses the returned dialog.
     */
    public static AlertDialog showSimpleAlertWithListener(Activity activity, String title,
                                                   String message, String button, View.OnClickListener clickListener) {
        // Returned as null when any step throws, for example when the activity can no longer show
        // windows; callers must check for null.
        AlertDialog alertDialog = null;

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // All dialog variants inflate the same alert_box layout and show only the parts they
            // need.
            View alert = inflater.inflate(R.layout.alert_box, null);
            TextView titleTxt = (TextView) alert.findViewById(R.id.alertTitleText);
            TextView messageTxt = (TextView) alert.findViewById(R.id.alertMessageText);
            Button neutralBtn = (Button) alert.findViewById(R.id.neutralBtn);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(alert);

            alertDialog = builder.create();
            // Taps outside do not close it, so the dialog ends only through its buttons or the
            // back key.
            alertDialog.setCanceledOnTouchOutside(false);
            // A null or empty title hides the whole title section instead of leaving a blank row.
            if (title != null && !title.isEmpty())
                titleTxt.setText(title);
            else
                alert.findViewById(R.id.titleLayout).setVisibility(View.GONE);

            if (message != null && !message.isEmpty())
                messageTxt.setText(message);
            else
                alert.findViewById(R.id.messageLayout).setVisibility(View.GONE);

            // Without button text the button is hidden and the listener is never attached.
            if (button != null && !button.isEmpty()) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(button);
                neutralBtn.setOnClickListener(clickListener);
            } else {
                neutralBtn.setVisibility(View.GONE);
            }

            alertDialog.show();
        } catch (Exception e) {
            alertDialog = null;
        }

        return alertDialog;
    }

    /**
     * Single-button dialog whose button simply cancels it; no result is reported back to the
     * caller.
     */
    public static AlertDialog showSimpleAlert(Activity activity, String title,
                                                          String message, String button) {
        AlertDialog alertDialog = null;

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alert = inflater.inflate(R.layout.alert_box, null);
            TextView titleTxt = (TextView) alert.findViewById(R.id.alertTitleText);
            TextView messageTxt = (TextView) alert.findViewById(R.id.alertMessageText);
            Button neutralBtn = (Button) alert.findViewById(R.id.neutralBtn);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(alert);

            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            if (title != null && !title.isEmpty())
                titleTxt.setText(title);
            else
                alert.findViewById(R.id.titleLayout).setVisibility(View.GONE);

            if (message != null && !message.isEmpty())
                messageTxt.setText(message);
            else
                alert.findViewById(R.id.messageLayout).setVisibility(View.GONE);

            // A final copy is needed so the anonymous click listener can reach the dialog.
            final AlertDialog dialog = alertDialog;
            if (button != null && !button.isEmpty()) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(button);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else {
                neutralBtn.setVisibility(View.GONE);
            }

            alertDialog.show();
        } catch(Exception e) {
            alertDialog = null;
        }

        return alertDialog;
    }

    /**
     * Dialog with a text field. The caller's TextWatcher receives every edit, and the button only
     * cancels, so the typed value reaches the caller only through that watcher.
     */
    public static AlertDialog showSimpleAlertWithEdit(Activity activity, String title,
                                                  String message, String button, TextWatcher listener) {
        AlertDialog alertDialog = null;

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alert = inflater.inflate(R.layout.alert_box, null);
            TextView titleTxt = (TextView) alert.findViewById(R.id.alertTitleText);
            TextView messageTxt = (TextView) alert.findViewById(R.id.alertMessageText);
            Button neutralBtn = (Button) alert.findViewById(R.id.neutralBtn);
            EditText editText = (EditText) alert.findViewById(R.id.alertEdit);
            // The watcher is attached before the dialog is shown, so no edit is missed.
            editText.addTextChangedListener(listener);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(alert);

            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            if (title != null && !title.isEmpty())
                titleTxt.setText(title);
            else
                alert.findViewById(R.id.titleLayout).setVisibility(View.GONE);

            // The edit field is made visible explicitly, because the shared layout is used by the
            // other variants without it.
            editText.setVisibility(View.VISIBLE);
            if (message != null && !message.isEmpty())
                messageTxt.setText(message);
            else
                alert.findViewById(R.id.messageLayout).setVisibility(View.GONE);

            final AlertDialog dialog = alertDialog;
            if (button != null && !button.isEmpty()) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(button);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else {
                neutralBtn.setVisibility(View.GONE);
            }

            alertDialog.show();
        } catch(Exception e) {
            alertDialog = null;
        }

        return alertDialog;
    }

    /**
     * Two-button overload. Each button appears only when its label is non-empty, and a null
     * listener leaves that button without a click handler, so tapping it does nothing and the
     * dialog stays open.
     */
    public static AlertDialog showSimpleAlertWithListener(Activity activity, String title,
                                                      String message, String positive, String negative,
                                                      View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        AlertDialog alertDialog = null;

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alert = inflater.inflate(R.layout.alert_box, null);
            TextView titleTxt = (TextView) alert.findViewById(R.id.alertTitleText);
            TextView messageTxt = (TextView) alert.findViewById(R.id.alertMessageText);
            Button positiveBtn = (Button) alert.findViewById(R.id.positiveBtn);
            Button negativeBtn = (Button) alert.findViewById(R.id.negativeBtn);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(alert);

            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            if (title != null && !title.isEmpty())
                titleTxt.setText(title);
            else
                alert.findViewById(R.id.titleLayout).setVisibility(View.GONE);

            if (message != null && !message.isEmpty())
                messageTxt.setText(message);
            else
                alert.findViewById(R.id.messageLayout).setVisibility(View.GONE);

            if (positive != null && !positive.isEmpty()) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(positive);
                if (positiveListener != null)
                    positiveBtn.setOnClickListener(positiveListener);
            } else {
                positiveBtn.setVisibility(View.GONE);
            }

            if (negative != null && !negative.isEmpty()) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(negative);
                if (negativeListener != null)
                    negativeBtn.setOnClickListener(negativeListener);
            } else {
                negativeBtn.setVisibility(View.GONE);
            }

            alertDialog.show();
        } catch(Exception e) {
            alertDialog = null;
        }

        return alertDialog;
    }

    /**
     * Returns true when either the network provider or the GPS provider is disabled; only with
     * both enabled is the result false.
     */
    public static boolean isGPSCompletelyOFF(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return !isGPSNetwork || !isGPS;
    }

    /**
     * Loads all configuration rows from Parse in the background, maps known keys into
     * GlobalVariables, saves them through SharedPrefUtil, and then calls configLoaded.
     * configFailed runs on an error or on an empty result.
     */
    public static void getParseConfigurations(final Context context, final ConfigListener listener) {
        ParseQuery<ParseObject> configurationQuery = new ParseQuery<>(context.getString(R.string.pf_configuration_class));
        configurationQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> configs, ParseException e) {
                if (e == null && configs != null && configs.size() > 0) {
                    // The default is set before the rows are read, so it remains only if no row
                    // carries the API version key.
                    GlobalVariables.autosourceAPIVersion = "1.5.0";
                    for (int i = 0; i < configs.size(); i++) {
                        // Rows whose value is null are skipped entirely, which leaves the matching
                        // global with its earlier value.
                        if (configs.get(i).getString(context.getString(R.string.pf_value_key)) != null) {
                            // Keys are compared case-insensitively, and a key that matches none of
                            // the constants is ignored.
                            if (KEY_VERSION.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.playStoreVersion = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_USERNAME.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.ngpUsername = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_PASSWORD.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.ngpPassword = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_VEHICLE_MAKES.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                // Reset first so this key always leaves a list behind, even though
                                // the null check below cannot fail after the outer check.
                                GlobalVariables.suppressedVehicleMakes = new ArrayList<>();
                                String value = configs.get(i).getString(context.getString(R.string.pf_value_key));
                                if (value != null) {
                                    // Splits on bare commas without trimming, so "A, B" yields "A"
                                    // and " B". Arrays.asList gives a fixed-size list.
                                    String[] makes = value.split(",");
                                    GlobalVariables.suppressedVehicleMakes = Arrays.asList(makes);
                                }
                            } else if (KEY_ACCESS_KEY.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.amazonAccessKey = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_SECRET_KEY.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.amazonSecretKey = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_ENDPOINT.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.amazonEndpoint = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_BUCKET.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.amazonBucketName = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_SHOW_YELP.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                // Only "yes" in any letter case enables the flag; every other
                                // value disables it.
                                GlobalVariables.showYelp = configs.get(i).getString(context.getString(R.string.pf_value_key)).equalsIgnoreCase("Yes");
                            } else if (KEY_ORG_ID.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.orgID = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_APP_TOKEN.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.appToken = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_APP_PASSWORD.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                GlobalVariables.appPassword = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_SERVICE_URL.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.serviceURL = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_PHONE.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.insurerPhone = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_EMAIL.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.insurerEmail = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_AUTOSOURCE_API_VERSION.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.autosourceAPIVersion = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_CONTACT_SUPPORT_TEXT.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.contactSupportText = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            } else if (KEY_ACCESSIBILITIES_TEXT.equalsIgnoreCase(configs.get(i).getString(context.getString(R.string.pf_key)))) {
                                Log.d("Config", configs.get(i).getString(context.getString(R.string.pf_value_key)));
                                GlobalVariables.accessibilitiesText = configs.get(i).getString(context.getString(R.string.pf_value_key));
                            }
                        }
                    }

                    // Every field is saved, including ones no row set in this run; those keep
                    // whatever GlobalVariables already held.
                    SharedPrefUtil.putValues(context, "ngpUsername", GlobalVariables.ngpUsername);
                    SharedPrefUtil.putValues(context, "ngpPassword", GlobalVariables.ngpPassword);
                    SharedPrefUtil.putValues(context, "amazonBucketName", GlobalVariables.amazonBucketName);
                    SharedPrefUtil.putValues(context, "amazonAccessKey", GlobalVariables.amazonAccessKey);
                    SharedPrefUtil.putValues(context, "amazonSecretKey", GlobalVariables.amazonSecretKey);
                    SharedPrefUtil.putValues(context, "amazonEndpoint", GlobalVariables.amazonEndpoint);
                    SharedPrefUtil.putValues(context, "orgID", GlobalVariables.orgID);
                    SharedPrefUtil.putValues(context, "appToken", GlobalVariables.appToken);
                    SharedPrefUtil.putValues(context, "appPassword", GlobalVariables.appPassword);
                    SharedPrefUtil.putValues(context, "serviceURL", GlobalVariables.serviceURL);
                    SharedPrefUtil.putValues(context, "insurerPhone", GlobalVariables.insurerPhone);
                    SharedPrefUtil.putValues(context, "insurerEmail", GlobalVariables.insurerEmail);
                    SharedPrefUtil.putValues(context, "autosourceAPIVersion", GlobalVariables.autosourceAPIVersion);
                    SharedPrefUtil.putValues(context, KEY_VERSION, GlobalVariables.playStoreVersion);
                    SharedPrefUtil.putValues(context, KEY_CONTACT_SUPPORT_TEXT, GlobalVariables.contactSupportText);
                    SharedPrefUtil.putValues(context, KEY_ACCESSIBILITIES_TEXT, GlobalVariables.accessibilitiesText);
                    SharedPrefUtil.putListValues(context, "suppressedVehicleMakes", GlobalVariables.suppressedVehicleMakes);

                    // configLoaded runs only after all values are saved, so the listener can read
                    // either GlobalVariables or SharedPrefUtil.
                    if (listener != null) {
                        listener.configLoaded();
                    }
                } else {
                    if (listener != null) {
                        listener.configFailed();
                    }
                }
            }
        });
    }

    /**
     * Compares dotted numeric versions part by part and returns -1, 0 or 1 as the first argument
     * is lower, equal or higher. A part that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int compareVersionNames(String playStoreVersion, String newVersionName) {
        int res = 0;

        String[] oldNumbers = playStoreVersion.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");

        // To avoid IndexOutOfBounds
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < maxIndex; i++) {
            // Parts are compared as numbers, not text, so "2.10" against "2.9" compares 10 with 9
            // and returns 1.
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        // If versions are the same so far, but they have different length...
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            // With an equal common prefix the longer version wins, so "1.2.0" against "1.2"
            // returns 1 and "1.2" against "1.2.1" returns -1.
            if (oldNumbers.length > newNumbers.length) {
                res = 1;
            } else {
                res = -1;
            }
        }

        return res;
    }

    /**
     * Schedules a one-shot broadcast to OnetimeAlarmReceiver carrying the shop name and the
     * appointment time as both a number and a string. The time argument is in epoch milliseconds.
     */
    public static void setAppointmentNotification(Context context, String shopName, String timeString, long time) {
        Intent intent = new Intent(context, OnetimeAlarmReceiver.class);
        intent.putExtra("notifyTime", time);
        intent.putExtra("notifyShop", shopName);
        intent.putExtra("notifyTimeStr", timeString);
        // Request code 0 with FLAG_UPDATE_CURRENT means a new call replaces the extras of the
        // existing PendingIntent, so only one reminder is ever pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // fire two hours before the appointment
        alarmManager.set(AlarmManager.RTC_WAKEUP, time - 2 * 60 * 60 * 1000, pendingIntent);
    }

    /**
     * Cancels the pending reminder and removes any notification already shown under id 1001.
     */
    public static void cancelAlarmNotification(Context context) {
        Intent receiverIntent = new Intent(context, OnetimeAlarmReceiver.class);
        // This matches the intent built in setAppointmentNotification, because intent matching
        // ignores extras and the request code is the same 0.
        PendingIntent pendingReceiver = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingReceiver);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }
}
