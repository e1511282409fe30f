/*
 * Robolectric tests drive the shop details screen and the preferred-shop screen against the Parse
 * back end, checking the text shown, the intents started and the PreferredShop rows the app
 * writes. Static state in GlobalVariables (currentShop, preferredShop) and the "workFlow"
 * preference decide what happens after a shop is set as preferred, so each test sets them before
 * launching a screen. The helpers load a Shop row by objectId, read a TextView's text and query
 * this installation's PreferredShop rows through ParseRest. A test that adds a Holiday row deletes
 * it in a finally block right after the action, so the row is removed even when that action
 * throws.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.FindROActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.TrackStatusOfNonAW;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RequestAppointmentActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J10 and J11: a shop's details, and the preferred shop. */
public class ShopDetailsTest extends AppTest {

    /**
     * Fetches the Parse "Shop" row with this objectId synchronously and turns it into the app's
     * Shop model; ParseQuery.get throws when no row matches, and callers let that fail the test.
     */
    private static Shop shop(String id) throws Exception {
        return Shop.createFromParseObject(RuntimeEnvironment.getApplication(), ParseQuery.getQuery("Shop").get(id));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String className(Intent intent) {
        // Implicit intents such as the call and directions intents have no component, so this
        // returns null instead of throwing, and an assertEquals against a class name fails
        // cleanly.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** Sets the current shop as preferred from its details screen; answers the screen opened next. */
    private static Intent setAsPreferred(String shopId, int workFlow) throws Exception {
        // The shop and the workflow must both be stored before the click. In these tests -1 leads
        // back to welcome, 1 to the appointment request and 3 to repair tracking.
        GlobalVariables.currentShop = shop(shopId);
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "workFlow", workFlow);
        RepairShopDetailsActivity details = launch(RepairShopDetailsActivity.class);
        // The click handler is called directly, so the View argument is null.
        details.setPreferredLocation(null);
        return nextStarted(details);
    }

    /**
     * Filters on a pointer to this device's _Installation row, so only rows the app wrote for this
     * test's installation come back; callers read index 0 and assume a single row.
     */
    private static JSONArray preferredRows() throws Exception {
        return ParseRest.find("PreferredShop",
                new JSONObject().put("installationId", ParseRest.pointer("_Installation", installationId())));
    }

    @Test
    public void theDetailsScreenShowsTheShopAndCallsAndDirectsToIt() throws Exception {
        loadConfiguration();
        GlobalVariables.currentShop = shop("shop01");
        // A fixed distance makes the label predictable: 2.54 is shown with one decimal as "2.5
        // mi".
        GlobalVariables.currentShop.setDistance(2.54f);
        RepairShopDetailsActivity details = launch(RepairShopDetailsActivity.class);
        assertEquals("Downtown Wichita Collision", text(details, R.id.txtShopName));
        assertEquals("3 Reviews", text(details, R.id.txtYelpReview));
        assertEquals("2.5 mi", text(details, R.id.txtShopDistance));

        details.callOnShopDetails(null);
        // The call alert is found by the shop's phone number in its text; only its positive button
        // starts the ACTION_CALL intent checked below.
        alertWithText("3165550101").findViewById(R.id.positiveBtn).performClick();
        Intent call = nextStarted(details);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3165550101", call.getDataString());

        details.directionsOnShopDetails(null);
        // Only the destination coordinates in the daddr parameter are checked, not the rest of the
        // directions URI.
        assertTrue(nextStarted(details).getDataString().contains("daddr=37.6872,-97.3301"));
    }

    @Test
    public void settingThePreferredShopSavesItsRowAndReturnsToWelcome() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), className(setAsPreferred("shop03", -1)));

        JSONObject row = preferredRows().getJSONObject(0);
        assertTrue(row.getBoolean("isPreferred"));
        assertEquals("shop03", row.getJSONObject("shopId").getString("objectId"));
        // Refreshes GlobalVariables.preferredShop, which the next line reads, so the check covers
        // the stored preferred shop as well as the saved row.
        GlobalVariables.getPreferredShop(RuntimeEnvironment.getApplication());
        assertEquals("shop03", GlobalVariables.preferredShop.getObjectIDStr());
    }

    @Test
    public void aShopNoLongerOnTheServerClosesTheProgressAndStays() throws Exception {
        GlobalVariables.currentShop = shop("shop03");
        // An objectId with no row on the server makes the save fail; the test expects the progress
        // dialog to close and no screen to start.
        GlobalVariables.currentShop.setObjectIDStr("gone99");
        RepairShopDetailsActivity details = launch(RepairShopDetailsActivity.class);
        details.setPreferredLocation(null);
        // Captured right after the click, while the progress dialog is still the latest one shown.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the progress to close", () -> !progress.isShowing());
        assertNull(Shadows.shadowOf(details).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingItWhileFixingTheCarOpensTheRequestWithTheShopsHolidays() throws Exception {
        // holidaySoon adds a Holiday row for this shop and returns its objectId, which the finally
        // block deletes.
        String holiday = ParseRest.holidaySoon("shop05", "Founders Day");
        Intent request;
        try {
            request = setAsPreferred("shop05", 1);
        } finally {
            ParseRest.delete("Holiday", holiday);
        }

        assertEquals(RequestAppointmentActivity.class.getName(), className(request));
        // The extra is read back as a Serializable, hence the unchecked cast to the list type.
        List<HolidayDTO> holidays = (List<HolidayDTO>) request.getSerializableExtra("holidaysList");
        assertTrue(holidays.stream().anyMatch(h -> "Founders Day".equals(h.getOccasion())));
    }

    @Test
    public void settingItWhileTrackingChecksWhetherTheShopIsAnAwShop() throws Exception {
        loadConfiguration();
        // Both calls use workflow 3; only the shop differs, and that alone decides between the
        // find screen and the non-AW tracking screen.
        assertEquals(FindROActivity.class.getName(), className(setAsPreferred("shop01", 3)));
        assertEquals(TrackStatusOfNonAW.class.getName(), className(setAsPreferred("shop02", 3)));
    }

    @Test
    public void thePreferredShopCanBeForgotten() throws Exception {
        loadConfiguration();
        // Called only to save shop03 as preferred; the screen it opens is not checked.
        setAsPreferred("shop03", -1);
        PreferredShopInfoAtivity preferred = launch(PreferredShopInfoAtivity.class);
        assertEquals("Topeka Auto Paint", text(preferred, R.id.txtShopName));
        assertEquals("9 Reviews", text(preferred, R.id.txtYelpReview));

        preferred.forgetShopClicked(null);
        alertWithText(preferred.getString(R.string.alert_title_forget_shop)).findViewById(R.id.positiveBtn).performClick();
        assertEquals(WelcomeActivity.class.getName(), className(nextStarted(preferred)));
        // Forgetting keeps the PreferredShop row and sets isPreferred to false, and the preferred
        // shop read back afterwards is null.
        assertFalse(preferredRows().getJSONObject(0).getBoolean("isPreferred"));
        GlobalVariables.getPreferredShop(preferred);
        assertNull(GlobalVariables.preferredShop);
    }

    @Test
    public void withAnAppointmentTheShopCannotBeForgotten() throws Exception {
        GlobalVariables.setPreferredShop(RuntimeEnvironment.getApplication(), shop("shop03"));
        // A stored appointment date blocks forgetting. The test passes when alertWithText finds
        // the cancel-appointment alert.
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "appointmentDate", "01/05/2030 10:00 AM");
        PreferredShopInfoAtivity preferred = launch(PreferredShopInfoAtivity.class);

        preferred.forgetShopClicked(null);
        alertWithText(preferred.getString(R.string.alert_title_cancel_appt_to_forget_shop));
    }

    @Test
    public void thePreferredShopRequestsOrShowsTheAppointment() throws Exception {
        GlobalVariables.setPreferredShop(RuntimeEnvironment.getApplication(), shop("shop01"));
        final PreferredShopInfoAtivity preferred = launch(PreferredShopInfoAtivity.class);

        // The holiday is added after the screen is launched but before the request, and the test
        // only checks that holidaysList is present.
        String holiday = ParseRest.holidaySoon("shop01", "Founders Day");
        Intent request;
        try {
            preferred.requestAppointment(null);
            request = nextStarted(preferred);
        } finally {
            ParseRest.delete("Holiday", holiday);
        }
        assertEquals(RequestAppointmentActivity.class.getName(), className(request));
        assertTrue(request.hasExtra("holidaysList"));
        preferred.viewAppointment(null);
        assertEquals(AppointmentDetailsActivity.class.getName(), className(nextStarted(preferred)));
    }
}
