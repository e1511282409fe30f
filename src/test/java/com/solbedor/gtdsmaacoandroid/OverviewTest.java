/*
 * Robolectric tests of the overview of steps screen: starting with a saved vehicle, and how first
 * and later runs leave the screen. The isFirstTime preference decides the layout. On the first run
 * the back area is hidden and the right button reads Close; later runs show the back area. Start
 * goes through DummyActivity, which passes the saved vehicle from vinDetails on to vehicle
 * identification.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.activities.startupactivities.OverviewStepsActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.DummyActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** J3: the overview of steps. */
public class OverviewTest extends AppTest {

    @Test
    public void startOpensVehicleIdentificationWithTheSavedVehicle() throws Exception {
        // The saved vehicle in vinDetails holds the year as an int and the other fields as
        // strings.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("vinDetails", 0);
        saved.edit().putInt("year", 2015).putString("make", "Honda").putString("model", "Accord")
                .putString("yearMakeModel", "2015 Honda Accord").putString("style", "EX 2dr Coupe").commit();
        OverviewStepsActivity overview = launch(OverviewStepsActivity.class);

        overview.startClicked(null);
        Intent dummy = nextStarted(overview);
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        // The dummy screen is launched from its intent, and it then starts identification.
        Intent identification = nextStarted(follow(dummy));
        assertEquals(VehicleIdentificationActivity.class.getName(), identification.getComponent().getClassName());
        assertEquals(2015, identification.getIntExtra("year", 0));
        assertEquals("Accord", identification.getStringExtra("model"));
        // This start path must set the workFlow extra to 5.
        assertEquals(5, identification.getIntExtra("workFlow", 0));
        // Launching identification shows the saved style and makes it visible.
        TextView style = (TextView) follow(identification).findViewById(R.id.styleText);
        assertEquals("EX 2dr Coupe", style.getText().toString());
        assertEquals(View.VISIBLE, style.getVisibility());
    }

    @Test
    public void theFirstRunOffersCloseWhichGoesToWelcome() throws Exception {
        OverviewStepsActivity overview = launch(OverviewStepsActivity.class);
        assertEquals(View.INVISIBLE, overview.findViewById(R.id.rlBack).getVisibility());
        Button close = (Button) overview.findViewById(R.id.btnRight);
        assertEquals(overview.getString(R.string.alert_close), close.getText().toString());

        // Back starts nothing on the first run; only Close leaves the screen.
        overview.onBackPressed();
        assertNull(Shadows.shadowOf(overview).getNextStartedActivity());
        close.performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(overview).getComponent().getClassName());
        // Close also clears the first-run flag.
        assertFalse(SharedPrefUtil.getBooleanValue(overview, "isFirstTime"));
    }

    @Test
    public void laterRunsGoBackToWelcome() throws Exception {
        // Marks the first run as done before the launch, so the back area shows.
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "isFirstTime", Boolean.FALSE);
        OverviewStepsActivity overview = launch(OverviewStepsActivity.class);
        assertEquals(View.VISIBLE, overview.findViewById(R.id.rlBack).getVisibility());

        overview.findViewById(R.id.rlBack).performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted(overview).getComponent().getClassName());
    }
}
