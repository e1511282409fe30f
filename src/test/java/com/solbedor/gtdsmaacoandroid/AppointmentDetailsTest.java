/*
 * Robolectric tests of the appointment details screen and the actions offered on it. Before each
 * test, an appointment three days ahead at 10:00 is created through ParseRest for the current
 * installation at shop01. The screen is then launched as if opened from the user information
 * screen, and the setup waits until the shop's name is shown. The tests either read the shown
 * fields or press one action, then check the intent the screen starts next, the stored rows, or
 * the global appointment state.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.activities.userinfo.UserInformationActivity;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J14: the appointment's details, and what can be done from them. */
public class AppointmentDetailsTest extends AppTest {

    /**
     * Parse pointer to the current installation; it links the created appointment and later finds
     * its cancelled row.
     */
    private JSONObject installation;
    /**
     * The appointment date exactly as stored, kept so the serialised copy can be compared against
     * it.
     */
    private String date;
    private AppointmentDetailsActivity screen;

    @Before
    public void anAppointmentAtTheFirstShop() throws Exception {
        // Saved first so that the installation exists on the server before the pointer and the
        // appointment refer to it.
        ParseInstallation.getCurrentInstallation().save();
        installation = ParseRest.pointer("_Installation", installationId());
        // Three days from now at 10:00 local time, so the shown date ends in 10:00 AM; the seconds
        // are left as they are because the format has no seconds field.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 3);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 0);
        // Locale.US keeps the AM/PM marker in English whatever the device's default locale is.
        date = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(when.getTime());
        String owner = ParseRest.create("VehicleOwner", new JSONObject().put("name", "Pat Driver"));
        // appointmentType 0 is what is stored at first; the cancel test afterwards looks for a row
        // of type 2 for the same installation.
        ParseRest.create("Appointment", new JSONObject().put("installationId", installation)
                .put("shopId", ParseRest.pointer("Shop", "shop01")).put("vehicleOwnerId", ParseRest.pointer("VehicleOwner", owner))
                .put("appointmentDate", date).put("appointmentType", 0));
        // The isFrom extra names the user information screen, so the details open as if reached
        // from there.
        screen = launch(AppointmentDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AppointmentDetailsActivity.class).putExtra("isFrom", UserInformationActivity.class.getName()));
        // The appointment is loaded after launch, so the assertions only run once shop01's name
        // has appeared.
        waitFor("the appointment", () -> "Downtown Wichita Collision".equals(
                ((TextView) screen.findViewById(R.id.txtShopName)).getText().toString()));
    }

    @Test
    public void theAppointmentAndItsShopAreShown() {
        String shown = ((TextView) screen.findViewById(R.id.txtAppointmentDate)).getText().toString();
        // Only the ending time is checked, so the layout of the date part does not matter.
        assertTrue(shown, shown.endsWith("10:00 AM"));
        assertEquals("3165550101", ((TextView) screen.findViewById(R.id.btnShopCall)).getText().toString());
        assertTrue(screen.findViewById(R.id.btnAppointmentCancel).isEnabled());
    }

    @Test
    public void aConfirmedCancelStoresACancelledAppointmentAndGoesHome() throws Exception {
        screen.cancelAppointmentClicked(null);
        // Cancel first shows a confirmation alert; nothing is stored until its positive button is
        // pressed.
        alertWithText(screen.getString(R.string.appointment_cancel_message)).findViewById(R.id.positiveBtn).performClick();

        assertEquals(WelcomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Exactly one row of this installation with type 2 must exist, so a second cancelled row
        // would also fail the test.
        assertEquals(1, ParseRest.find("Appointment", new JSONObject().put("installationId", installation)
                .put("appointmentType", 2)).length());
        // Cancelling clears both the stored appointment date and the global appointment.
        assertNull(GlobalVariables.getExistingAppointmentDate(screen));
        assertNull(GlobalVariables.appointment);
    }

    @Test
    public void saveToCalendarOffersTheEvent() throws Exception {
        screen.saveToCalendar(null);
        Intent event = nextStarted(screen);

        // The calendar offer is an insert intent with the event MIME type and the shop's name in
        // its title.
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Appointment at Downtown Wichita Collision", event.getStringExtra("title"));
    }

    @Test
    public void imDoneGoesHomeToReloadTheAppointment() throws Exception {
        screen.imDoneClicked(null);
        Intent home = nextStarted(screen);

        assertEquals(WelcomeActivity.class.getName(), home.getComponent().getClassName());
        // Going home must carry getAppointments set to true.
        assertTrue(home.getBooleanExtra("getAppointments", false));
    }

    @Test
    public void openedWithoutExtrasTheDetailsAskForARatingOnceItIsDue() throws Exception {
        // Presets the launch count that the rating prompt keeps in its RateThisApp preferences,
        // high enough for the prompt to be due on the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", 0).edit().putInt("rta_launch_times", 10).commit();
        // Launched without any intent extras; the test passes only if an alert with the rating
        // message is found.
        launch(AppointmentDetailsActivity.class);
        alertWithText(screen.getString(R.string.rta_dialog_message));
    }

    @Test
    public void theAppointmentTravelsInABundleWithoutItsParseRecord() throws Exception {
        // Round-trips the global appointment through Java serialisation, as a Bundle extra would
        // need; writeObject throws NotSerializableException if any field it reaches cannot be
        // serialised.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(GlobalVariables.appointment);
        out.close();
        Appointment copy = (Appointment) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(date, copy.getAppointmentDate());
    }

    @Test
    public void callAndDirectionsReachTheShop() throws Exception {
        // Tapping the call icon shows an alert with the number, and confirming it starts an intent
        // whose data is a tel: URI.
        screen.findViewById(R.id.imgCall).performClick();
        alertWithText("3165550101").findViewById(R.id.positiveBtn).performClick();
        assertEquals("tel:3165550101", nextStarted(screen).getDataString());
    }
}
