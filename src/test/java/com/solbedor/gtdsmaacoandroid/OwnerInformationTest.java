/*
 * Exercises the owner-information form that ends an appointment request. It covers the form's
 * checks on name, phone and email, the prompt shown when a reminder is wanted while notifications
 * are off, and the submission that writes owner, appointment, shop, marketing and photo records to
 * Parse before the appointment details screen opens. Before each test, the shop and a time five
 * days ahead at 10:00 are put in GlobalVariables, which the form reads. Saved rows are read back
 * through ParseRest, filtered by a pointer to this installation or by a random email, so each
 * assertion sees only what this run wrote.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.userinfo.UserInformationActivity;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J13: the owner's information, and submitting the appointment with its photos. */
public class OwnerInformationTest extends AppTest {

    /**
     * The chosen appointment instant, kept so the reminder check derives its expected trigger time
     * from the same value that is placed in selectedDate.
     */
    private Calendar appointment;

    @Before
    public void chooseShopAndTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shop is fetched from Parse by objectId in a blocking call, so the test data must
        // hold a Shop with that id; the submission test later expects the appointment's shopId to
        // point to it.
        GlobalVariables.currentShop = Shop.createFromParseObject(app, ParseQuery.getQuery("Shop").get("shop05"));
        appointment = Calendar.getInstance();
        // The time fields below the hour are zeroed so getTimeInMillis lands exactly on
        // 10:00:00.000; the alarm check compares trigger times with ==, and any leftover second or
        // millisecond would fail it.
        appointment.add(Calendar.DAY_OF_MONTH, 5);
        appointment.set(Calendar.HOUR_OF_DAY, 10);
        appointment.set(Calendar.MINUTE, 0);
        appointment.set(Calendar.SECOND, 0);
        appointment.set(Calendar.MILLISECOND, 0);
        GlobalVariables.selectedDate = appointment.getTime();
    }

    /**
     * Each call overwrites all three fields, so an empty string clears whatever an earlier call
     * typed; the validation test relies on this between its steps.
     */
    private static void fill(UserInformationActivity form, String name, String phone, String email) {
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etPhoneNumber)).setText(phone);
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
    }

    /** A damage photo taken for the first slot. */
    private static void storeAPhoto(Context app) throws Exception {
        // The file goes under the app's private directory named after the package, in the photos
        // subfolder named in resources, with the first name from photo_names, matching the first
        // photo slot; the three bytes are only content to upload.
        File photos = new File(app.getDir(app.getPackageName(), 0), app.getString(R.string.photos_store_loc));
        photos.mkdirs();
        FileOutputStream photo = new FileOutputStream(new File(photos, app.getResources().getStringArray(R.array.photo_names)[0]));
        photo.write(new byte[]{1, 2, 3});
        photo.close();
    }

    /**
     * Presses Next with no view, expects an alert carrying the given message, and checks that no
     * activity was started; the form stays open, so the next fill can try again.
     */
    private static void refusedWith(UserInformationActivity form, int message) throws Exception {
        form.nextClicked(null);
        alertWithText(form.getString(message));
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void nameEmailAndPhoneAreChecked() throws Exception {
        UserInformationActivity form = launch(UserInformationActivity.class);
        // The cases in order: an empty name gives the name alert, an empty phone gives the
        // required-phone alert, and nine digits or eleven digits starting with 2 give the phone
        // alert; eleven digits starting with 1 pass, so the bad email "pat@" is what gets refused.
        fill(form, "", "3165550100", "");
        refusedWith(form, R.string.name_alert_message);
        fill(form, "Pat Driver", "", "");
        refusedWith(form, R.string.phone_required_message);
        fill(form, "Pat Driver", "316555010", "");
        refusedWith(form, R.string.phone_alert_message);
        fill(form, "Pat Driver", "23165550100", "");
        refusedWith(form, R.string.phone_alert_message);
        fill(form, "Pat Driver", "13165550100", "pat@");
        refusedWith(form, R.string.email_alert_message);
        ((CheckBox) form.findViewById(R.id.cbPhone)).setChecked(false);
        // With the phone box unticked, an empty phone is no longer refused, and the empty email is
        // reported as the missing required field instead.
        fill(form, "Pat Driver", "", "");
        refusedWith(form, R.string.email_required_message);
    }

    @Test
    public void aReminderWhileNotificationsAreOffOffersTheSettingsOrUnticksIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Notifications are switched off on the shadowed NotificationManager before launch, so
        // pressing Next with the reminder box ticked raises the settings prompt instead of moving
        // on.
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        UserInformationActivity form = launch(UserInformationActivity.class);
        fill(form, "Pat Driver", "3165550100", "");
        form.nextClicked(null);

        // Declining the prompt leaves the reminder box unticked rather than leading to the
        // settings.
        alertWithText(form.getString(R.string.turn_notify_settings_on)).findViewById(R.id.negativeBtn).performClick();
        assertFalse(((CheckBox) form.findViewById(R.id.cbNotify)).isChecked());
    }

    @Test
    public void submittingSavesOwnerAppointmentShopMarketingAndPhotosThenSetsTheReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        storeAPhoto(app);
        // The installation is saved first so it has an id; the appointment and preferred-shop rows
        // point to it and are looked up through that pointer.
        ParseInstallation.getCurrentInstallation().save();
        // A random address makes the MarketingContact and VehicleOwner lookups match only rows
        // written by this run.
        String email = "owner-" + UUID.randomUUID() + "@mail.example";

        UserInformationActivity form = launch(UserInformationActivity.class);
        // A formatted phone number is accepted, and the stored user information keeps it exactly
        // as typed; ticking promotions next is what leads to the MarketingContact row checked
        // below.
        fill(form, "Pat Driver", "(316) 555-0100", email);
        ((CheckBox) form.findViewById(R.id.cbPromotions)).setChecked(true);
        form.nextClicked(null);
        Intent details = nextStarted(form);

        assertEquals(AppointmentDetailsActivity.class.getName(), details.getComponent().getClassName());
        JSONObject installation = ParseRest.pointer("_Installation", installationId());
        JSONObject saved = ParseRest.find("Appointment", new JSONObject().put("installationId", installation)).getJSONObject(0);
        assertEquals(0, saved.getInt("appointmentType"));
        assertEquals("shop05", saved.getJSONObject("shopId").getString("objectId"));
        JSONArray attachments = ParseRest.find("Attachment", new JSONObject().put("appointmentId",
                ParseRest.pointer("Appointment", saved.getString("objectId"))));
        // One attachment, for the one photo stored at the start.
        assertEquals(1, attachments.length());
        assertEquals("UserUpload", attachments.getJSONObject(0).getString("attachmentType"));
        assertEquals(1, ParseRest.find("MarketingContact", new JSONObject().put("email", email)).length());
        assertEquals("Pat Driver", ParseRest.find("VehicleOwner", new JSONObject().put("email", email)).getJSONObject(0).getString("name"));
        assertEquals("(316) 555-0100", GlobalVariables.getUserInformation(app).getContactPhone());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // For a 10:00 appointment the alarm is expected at 08:00 the same day, that is, the
        // appointment's milliseconds minus 7,200,000.
        final long twoHoursBefore = appointment.getTimeInMillis() - 2 * 3600 * 1000;
        // The alarm may be set only after the saves' answers arrive, so the test waits until some
        // scheduled alarm has exactly that trigger time.
        waitFor("the reminder two hours before", () -> Shadows.shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.getTriggerAtMs() == twoHoursBefore));
        assertTrue(ParseRest.find("PreferredShop", new JSONObject().put("installationId", installation)).length() > 0);

        // Again without photos: the appointment is reused and saved again, and its answer shows no alert.
        form.nextClicked(null);
        assertEquals(AppointmentDetailsActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        // An alert that never appears cannot be waited for, so the test lets two seconds of
        // wall-clock time pass for the second round of answers before looking.
        final long settled = System.currentTimeMillis() + 2000;
        waitFor("the saves' answers", () -> System.currentTimeMillis() > settled);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when there is no latest alert, when it is not showing, or when its text lacks the
        // upload-failure message.
        assertFalse(alert != null && alert.isShowing() && containsText(alert.getWindow().getDecorView(), form.getString(R.string.upload_alert_message)));
    }

    @Test
    public void aRefusedAttachmentEndsTheUploadWithTheConnectionAlert() throws Exception {
        storeAPhoto(RuntimeEnvironment.getApplication());
        UserInformationActivity form = launch(UserInformationActivity.class);
        fill(form, "Pat Driver", "3165550100", "");
        // Creating Attachment objects is refused for the duration; the finally block restores it
        // so later tests can upload even if this one fails.
        ParseRest.publicCreate("Attachment", false);
        try {
            form.nextClicked(null);
            alertWithText(form.getString(R.string.upload_alert_message));
        } finally {
            ParseRest.publicCreate("Attachment", true);
        }
        // The failure must also close the progress dialog; any ProgressDialog still showing fails
        // the test.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void anAppointmentThoughtToExistButGoneIsCreatedAfreshEvenWithoutADate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ParseInstallation.getCurrentInstallation().save();
        // The stored flag claims an appointment exists although none does for this installation,
        // and the date is cleared; the form must still create exactly one appointment and move on.
        SharedPrefUtil.putValues(app, "parseAppointmentExists", Boolean.TRUE);
        GlobalVariables.selectedDate = null;
        UserInformationActivity form = launch(UserInformationActivity.class);
        fill(form, "Pat Driver", "3165550100", "");
        form.nextClicked(null);

        assertEquals(AppointmentDetailsActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        assertEquals(1, ParseRest.find("Appointment", new JSONObject().put("installationId",
                ParseRest.pointer("_Installation", installationId()))).length());
    }
}
