/*
 * Robolectric tests check what the splash screen does at start-up: first launch, later launch, a
 * reminder launch, a newer required version and no network, plus the installation row and
 * configuration values it saves. The isAppStarted preference separates a first launch from a later
 * one, and a "notifyShop" extra routes to appointment details. The test that changes the shared
 * AndroidVersion configuration row restores it in a finally block, so the tests that run after it
 * are not stopped at the update alert.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.OverviewStepsActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1: start-up from the launcher. */
public class StartupTest extends AppTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstLaunchSavesInstallationLoadsConfigurationAndShowsOverview() throws Exception {
        SplashActivity splash = launch(SplashActivity.class);
        Intent next = nextStarted(splash);

        assertEquals(OverviewStepsActivity.class.getName(), next.getComponent().getClassName());
        // A first launch stores isFirstTime as true; the later-launch test expects false.
        assertTrue(SharedPrefUtil.getBooleanValue(splash, "isFirstTime"));
        // The installation row is looked up by the id AppTest reports for this device, and its
        // model and OS version must equal Robolectric's Build values.
        JSONObject installation = ParseRest.find("_Installation",
                new JSONObject().put("objectId", installationId())).getJSONObject(0);
        assertEquals(Build.MODEL, installation.getString("deviceModel"));
        assertEquals(Build.VERSION.RELEASE, installation.getString("osVersion"));
        // Configuration values from the server are copied into shared preferences during start-up,
        // where later screens read them.
        assertEquals("ngp-user", SharedPrefUtil.getStringValue(splash, "ngpUsername"));
        assertEquals("http://localhost:8093/RepairOrderService.svc", SharedPrefUtil.getStringValue(splash, "serviceURL"));
    }

    @Test
    public void laterLaunchGoesToWelcome() throws Exception {
        // Stored before launch, this flag makes the splash treat the run as a later launch.
        SharedPrefUtil.putValues(context(), "isAppStarted", Boolean.TRUE);
        SplashActivity splash = launch(SplashActivity.class);

        assertEquals(WelcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertFalse(SharedPrefUtil.getBooleanValue(splash, "isFirstTime"));
    }

    @Test
    public void newerConfiguredVersionShowsStoreAlertAndGoesNoFurther() throws Exception {
        String rowId = ParseRest.find("Configuration", new JSONObject().put("key", "AndroidVersion"))
                .getJSONObject(0).getString("objectId");
        // A configured version far above the app's own makes the splash stop at the store alert
        // and start no screen. The value is reset to "1.0" afterwards.
        ParseRest.update("Configuration", rowId, new JSONObject().put("value", "99.0"));
        try {
            SplashActivity splash = launch(SplashActivity.class);
            alertWithText(splash.getString(R.string.download_latest_version));
            assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        } finally {
            ParseRest.update("Configuration", rowId, new JSONObject().put("value", "1.0"));
        }
    }

    @Test
    public void reminderLaunchOpensAppointmentDetails() throws Exception {
        // With this extra set to true, the splash opens appointment details instead of its usual
        // next screen.
        Intent reminder = new Intent(context(), SplashActivity.class).putExtra("notifyShop", true);
        SplashActivity splash = launch(SplashActivity.class, reminder);

        assertEquals(AppointmentDetailsActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOnlyTheAlertShows() throws Exception {
        goOffline();
        SplashActivity splash = launch(SplashActivity.class);

        // With the network off, the no-network alert is the only outcome; its neutral button
        // finishes the splash without starting anything.
        alertWithText(splash.getString(R.string.no_network_message)).findViewById(R.id.neutralBtn).performClick();
        assertTrue(splash.isFinishing());
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
    }
}
