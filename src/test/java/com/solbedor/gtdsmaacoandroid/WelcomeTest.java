/*
 * Drives WelcomeActivity under Robolectric and checks which buttons and rows it shows for each
 * state of the shared GlobalVariables fields and stored preferences. It also follows the
 * activity's links into the support, accessibility, about, additional-info and licence screens.
 * Each test sets the global appointment, preferred shop or preference before calling launch,
 * because the activity reads that state while it is set up. Appointments are built in memory from
 * a Parse row that points at a Shop fetched from the server by objectId. Navigation pairs
 * nextStarted, which takes the intent an activity started, with follow, which launches the
 * activity that intent names.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.AboutActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.AccessibilityActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.AdditionalInfoActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.ContactSupportActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.LicenseInfoActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.UnreachableParseApplication;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J2: the welcome screen and the screens it leads to. */
public class WelcomeTest extends AppTest {

    /**
     * The Robolectric application, used here for string resources, preferences and Parse object
     * setup.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * If the layout has no view with that id, findViewById gives null and this throws
     * NullPointerException, so a missing view fails the test instead of passing.
     */
    private static int visibility(WelcomeActivity welcome, int id) {
        return welcome.findViewById(id).getVisibility();
    }

    /** An appointment of the given type, daysAhead days from now, at the first seeded shop. */
    private static Appointment appointment(int type, int daysAhead) throws Exception {
        // A fresh in-memory row that is not saved here; it is only handed to Appointment to read
        // its fields from.
        ParseObject row = ParseObject.create("Appointment");
        // The date is written in the app's own resource format, with Locale.US so the output
        // doesn't follow the device locale. The L suffix keeps the product in long arithmetic:
        // daysAhead 3 gives 259200000 ms after now, and a negative value gives a past date. In int
        // arithmetic, 25 days (2160000000) would already overflow.
        String date = new SimpleDateFormat(context().getString(R.string.appointment_date_time_format_big), Locale.US)
                .format(new Date(System.currentTimeMillis() + daysAhead * 86400000L));
        row.put("appointmentDate", date);
        row.put("appointmentType", type);
        // ParseQuery.get fetches by objectId and blocks, so the server must already hold a Shop
        // with this id; the fetched object is stored on the row as its shop reference.
        row.put("shopId", ParseQuery.getQuery("Shop").get("shop01"));
        Appointment appointment = new Appointment();
        appointment.initWithParseObject(context(), row);
        return appointment;
    }

    @Test
    public void withoutAppointmentOrShopTheNewRepairButtonsShow() {
        // With the globals cleared before each test and no appointment or shop set, the screen
        // offers a new repair and a center search, and hides the appointment button and the shop
        // row.
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        assertEquals(View.VISIBLE, visibility(welcome, R.id.fixMyCarBtn));
        assertEquals(View.VISIBLE, visibility(welcome, R.id.findACenterBtn));
        assertEquals(View.GONE, visibility(welcome, R.id.viewMyApptBtn));
        assertEquals(View.GONE, visibility(welcome, R.id.listShopRow));
    }

    @Test
    public void anActiveAppointmentShowsOnlyViewAppointment() throws Exception {
        // A type-0 appointment three days ahead must be kept. The activity must also make its shop
        // the current shop, which the last assertion checks by objectId.
        GlobalVariables.appointment = appointment(0, 3);
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        assertEquals(View.VISIBLE, visibility(welcome, R.id.viewMyApptBtn));
        assertEquals(View.GONE, visibility(welcome, R.id.fixMyCarBtn));
        assertEquals(View.GONE, visibility(welcome, R.id.findACenterBtn));
        assertEquals("shop01", GlobalVariables.currentShop.getObjectIDStr());
    }

    @Test
    public void aCancelledOrPastAppointmentIsDropped() throws Exception {
        // Two cases share one loop: a cancelled type three days ahead, and type 0 three days in
        // the past. The global is set again before each launch because the previous launch must
        // have nulled it.
        for (Appointment over : new Appointment[]{appointment(WelcomeActivity.CANCELLED_APPT_TYPE, 3), appointment(0, -3)}) {
            GlobalVariables.appointment = over;
            WelcomeActivity welcome = launch(WelcomeActivity.class);

            assertNull(GlobalVariables.appointment);
            assertEquals(View.GONE, visibility(welcome, R.id.viewMyApptBtn));
            assertEquals(View.VISIBLE, visibility(welcome, R.id.fixMyCarBtn));
        }
    }

    @Test
    public void aStoredPreferredShopShowsItsRowInsteadOfFindACenter() throws Exception {
        // The preferred shop is set before launch so that the activity finds it during setup. The
        // name and city line asserted below come from that server row.
        Shop shop = Shop.createFromParseObject(context(), ParseQuery.getQuery("Shop").get("shop03"));
        GlobalVariables.setPreferredShop(context(), shop);
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        assertEquals(View.VISIBLE, visibility(welcome, R.id.listShopRow));
        assertEquals(View.GONE, visibility(welcome, R.id.findACenterBtn));
        assertEquals("Topeka Auto Paint", ((TextView) welcome.findViewById(R.id.txtShopName)).getText().toString());
        assertEquals("Topeka, KS 66612", ((TextView) welcome.findViewById(R.id.txtShopAddressLine2)).getText().toString());
    }

    @Test
    @Config(application = UnreachableParseApplication.class)
    public void aFailedConfigurationLoadShowsTheOfflineScreen() throws Exception {
        // The application class points Parse at a server that refuses every call, so the
        // configuration load fails. A blank Shop is set as preferred, yet the shop row must stay
        // hidden while the find button shows.
        GlobalVariables.setPreferredShop(context(), new Shop());
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        // alertWithText idles the looper until the no-network alert is on screen, so the
        // visibility checks below see the state after the failed load.
        alertWithText(welcome.getString(R.string.no_network_message));
        assertEquals(View.GONE, visibility(welcome, R.id.listShopRow));
        assertEquals(View.VISIBLE, visibility(welcome, R.id.findACenterBtn));
    }

    @Test
    public void theContactLinkShowsOnlyWithAnInsurerPhone() {
        // Without an insurer phone the link is INVISIBLE, which keeps its layout space, rather
        // than GONE. Once the phone is stored, a second, new launch shows it, so the check happens
        // during setup.
        assertEquals(View.INVISIBLE, visibility(launch(WelcomeActivity.class), R.id.txtContactSupport));
        SharedPrefUtil.putValues(context(), "insurerPhone", "8005550199");
        assertEquals(View.VISIBLE, visibility(launch(WelcomeActivity.class), R.id.txtContactSupport));
    }

    @Test
    public void supportAndAccessibilityShowTheConfiguredTexts() throws Exception {
        SharedPrefUtil.putValues(context(), "insurerPhone", "8005550199");
        WelcomeActivity welcome = launch(WelcomeActivity.class);

        // The click starts the support screen. nextStarted waits for its intent, and follow
        // launches it with that intent so that any extras arrive. The stored digits 8005550199
        // must appear as 800-555-0199.
        welcome.findViewById(R.id.txtContactSupport).performClick();
        ContactSupportActivity support = (ContactSupportActivity) follow(nextStarted(welcome));
        assertTrue(((TextView) support.findViewById(R.id.txtSupport)).getText().toString().contains("Call us at 800-555-0199"));
        // Click handlers are called directly with a null View, which works only while they ignore
        // their argument.
        support.gotoAccessibility(null);
        AccessibilityActivity accessibility = (AccessibilityActivity) follow(nextStarted(support));
        assertTrue(((TextView) accessibility.findViewById(R.id.txtAccessibility)).getText().toString().contains("usable by everyone"));
    }

    @Test
    public void aboutLeadsToAdditionalInfoAndTheLicence() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        welcome.gotoAbout(null);
        AboutActivity about = (AboutActivity) follow(nextStarted(welcome));
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersionName)).getText().toString());

        about.gotoAdditionalInfo(null);
        AdditionalInfoActivity additional = (AdditionalInfoActivity) follow(nextStarted(about));
        additional.gotoZXingInfoScreen(null);
        // The intent's target is asserted by class name before it is followed; the licence text is
        // then searched in every visible view of the window.
        Intent licence = nextStarted(additional);
        assertEquals(LicenseInfoActivity.class.getName(), licence.getComponent().getClassName());
        assertTrue(containsText(follow(licence).getWindow().getDecorView(), "Apache License"));
    }

    @Test
    public void theRateDialogShowsOnTheTenthLaunch() throws Exception {
        // Ten launches in one test must bring up the rating dialog; alertWithText waits until a
        // showing dialog carries its message.
        for (int i = 0; i < 10; i++)
            launch(WelcomeActivity.class);
        alertWithText(context().getString(R.string.rta_dialog_message));
    }
}
