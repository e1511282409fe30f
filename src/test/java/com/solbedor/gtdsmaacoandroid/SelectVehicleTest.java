/*
 * Walks the vehicle choice from year to make, model and style, and checks the extras each path
 * hands to the identification screen. Lists fill asynchronously, so the helpers wait for a
 * non-empty adapter before reading row titles, choose a row by its title with performItemClick,
 * and follow the started intent into the next screen. Other tests cover single-style models that
 * skip the style screen, a failing AsynchronousTask, and the fallback lists used when the first
 * vehicle service refuses the stored password.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.SelectMakeActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.SelectModelActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.SelectStyleActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.SelectYearActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.dao.SelectVehicleRow;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J5: choosing the vehicle by year, make, model and style. */
public class SelectVehicleTest extends AppTest {

    @Before
    public void configure() throws Exception {
        loadConfiguration();
    }

    /**
     * Reads the title of every row now in the adapter, without waiting.
     */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((SelectVehicleRow) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Waits until the list has at least one row, then returns all the titles; the label names the
     * screen's class for the failure message.
     */
    private static List<String> waitForRows(final Activity screen) throws Exception {
        waitFor("the list of " + screen.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount() > 0;
            }
        });
        return rows(screen);
    }

    /**
     * The row's position doubles as its id; a title that is not in the list gives position -1.
     */
    private static Intent choose(Activity screen, String title) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.list);
        int position = rows(screen).indexOf(title);
        list.performItemClick(list, position, position);
        return nextStarted(screen);
    }

    /**
     * A model screen needs the year and the make as string extras.
     */
    private static Intent models(String year, String make) {
        return new Intent(RuntimeEnvironment.getApplication(), SelectModelActivity.class)
                .putExtra("year", year).putExtra("make", make);
    }

    /** Chooses a 2016 Toyota model, then one of its style rows; answers the screen opened. */
    private static Intent chooseStyle(String model, String style) throws Exception {
        // Waits for the model rows, chooses the model, follows its intent to the style screen, and
        // returns the intent started by choosing the style there.
        Activity modelScreen = launch(SelectModelActivity.class, models("2016", "Toyota"));
        waitForRows(modelScreen);
        return choose(follow(choose(modelScreen, model)), style);
    }

    @Test
    public void yearMakeModelAndStyleLeadBackToIdentification() throws Exception {
        SelectYearActivity years = launch(SelectYearActivity.class);
        Intent makes = choose(years, "2015");
        assertEquals("2015", makes.getStringExtra("year"));

        Activity makeScreen = follow(makes);
        // The make list keeps the order it was given, not alphabetical order.
        assertEquals(Arrays.asList("Honda", "Ford", "Toyota"), waitForRows(makeScreen));
        Activity modelScreen = follow(choose(makeScreen, "Honda"));
        assertEquals(Arrays.asList("Accord", "Civic"), waitForRows(modelScreen));
        Intent styles = choose(modelScreen, "Accord");
        assertEquals(SelectStyleActivity.class.getName(), styles.getComponent().getClassName());

        Activity styleScreen = follow(styles);
        // The style rows are read at once, with no wait.
        assertEquals(Arrays.asList("LX 4dr Sedan", "EX 2dr Coupe"), rows(styleScreen));
        Intent identification = choose(styleScreen, "EX 2dr Coupe");
        assertEquals(VehicleIdentificationActivity.class.getName(), identification.getComponent().getClassName());
        // The chosen style's vehicle id and style model travel as extras.
        assertEquals("HACC", identification.getStringExtra("vehicleId"));
        assertEquals("2C", identification.getStringExtra("styleModel"));
    }

    @Test
    public void aSingleStyleWithAFileIdGoesStraightToIdentification() throws Exception {
        Activity modelScreen = launch(SelectModelActivity.class, models("2015", "Honda"));
        waitForRows(modelScreen);
        // A model with a single style and a file id skips the style screen; choosing it opens
        // identification directly.
        Intent identification = choose(modelScreen, "Civic");

        assertEquals(VehicleIdentificationActivity.class.getName(), identification.getComponent().getClassName());
        assertEquals("HCIV", identification.getStringExtra("vehicleId"));
        assertEquals("4S", identification.getStringExtra("styleModel"));
    }

    @Test
    public void aSingleStyleWithOnlyAVehicleNumberIsMappedThroughItsStyleName() throws Exception {
        Activity modelScreen = launch(SelectModelActivity.class, models("2015", "Toyota"));
        waitForRows(modelScreen);
        // With only a vehicle number, the single style is mapped to a body style code, and no
        // style model is sent.
        Intent identification = choose(modelScreen, "RAV4");

        assertEquals(VehicleIdentificationActivity.class.getName(), identification.getComponent().getClassName());
        assertEquals("SUV", identification.getStringExtra("bodyStyleCode"));
        assertNull(identification.getStringExtra("styleModel"));
    }

    @Test
    public void eachModelChosenOnOneScreenGoesOnWithItsOwnStyle() throws Exception {
        Activity modelScreen = launch(SelectModelActivity.class, models("2015", "Toyota"));
        waitForRows(modelScreen);
        // Three models chosen in turn on one screen each carry their own extras: the second gets
        // its own vehicle id and an empty style, and the third sends no body style code, so
        // nothing is left over from the first.
        assertEquals("SUV", choose(modelScreen, "RAV4").getStringExtra("bodyStyleCode"));

        Intent camry = choose(modelScreen, "Camry");
        assertEquals("TCAM", camry.getStringExtra("vehicleId"));
        assertEquals("", camry.getStringExtra("style"));

        Intent tacoma = choose(modelScreen, "Tacoma");
        assertEquals(VehicleIdentificationActivity.class.getName(), tacoma.getComponent().getClassName());
        assertNull(tacoma.getStringExtra("bodyStyleCode"));
    }

    @Test
    public void aStyleRowWhoseStyleNamesNoDoorsStillGoesOn() throws Exception {
        // A style name that gives no door count still leads to identification, with the style
        // passed on under its own name.
        Intent identification = chooseStyle("Tacoma", "SR5 Access Cab");

        assertEquals(VehicleIdentificationActivity.class.getName(), identification.getComponent().getClassName());
        assertEquals("SR5 Access Cab", identification.getStringExtra("style"));
    }

    @Test
    public void aFailingTaskReportsItsExceptionOnce() throws Exception {
        // Collects each exception the task reports, so the count can be checked.
        final List<Exception> reported = new ArrayList<Exception>();
        IAsyncTask failing = new IAsyncTask() {
            public String getMsg(Integer taskId) { return ""; }
            public void onPreExecute(Integer taskId) { }
            public void doInBackground(Integer taskId) throws Exception { throw new Exception("down"); }
            public void onProgressUpdate(Integer taskId) { }
            public void onPostExecute(Integer taskId) { }
            public void onPostExecute_NextTask(Integer taskId) { }
            public void onException(Exception e, Integer taskId) { reported.add(e); }
        };
        // The task runs against a live activity, and its doInBackground always throws.
        new AsynchronousTask(launch(SelectYearActivity.class), failing, 1, false).execute();
        waitFor("the exception", () -> !reported.isEmpty());
        // Right after the first report arrives, exactly one is in the list.
        assertEquals(1, reported.size());
    }

    @Test
    public void aStyleRowWithoutFileIdIsMappedThroughItsVehicleNumber() throws Exception {
        // A style row with no file id is mapped through its vehicle number to a body style code.
        Intent identification = chooseStyle("RAV4", "XLE 4dr SUV");

        assertEquals("SUV", identification.getStringExtra("bodyStyleCode"));
    }

    @Test
    public void whenVisRefusesTheEdmundsListsAreUsed() throws Exception {
        // A wrong stored password makes the first service refuse, so the screens fall back to the
        // other make lists, which hold a fourth make.
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "ngpPassword", "wrong");
        Activity makeScreen = launch(SelectMakeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectMakeActivity.class).putExtra("year", "2015"));
        assertEquals(Arrays.asList("Honda", "Ford", "Toyota", "Tesla"), waitForRows(makeScreen));

        Activity modelScreen = follow(choose(makeScreen, "Tesla"));
        assertEquals(Arrays.asList("Model S"), waitForRows(modelScreen));
        Activity styleScreen = follow(choose(modelScreen, "Model S"));
        Intent identification = choose(styleScreen, "P85D 4dr Hatchback");
        // The fallback style maps to a body style code and a style word of its own.
        assertEquals("HB4", identification.getStringExtra("bodyStyleCode"));
        assertEquals("Hatchback", identification.getStringExtra("style"));
    }

    @Test
    public void anEmptyEdmundsAnswerGivesItsAlert() throws Exception {
        SharedPrefUtil.putValues(RuntimeEnvironment.getApplication(), "ngpPassword", "wrong");
        Activity makeScreen = launch(SelectMakeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectMakeActivity.class).putExtra("year", "1990"));
        // A year for which the fallback returns no makes ends in the alert that the makes could
        // not be fetched.
        alertWithText(makeScreen.getString(R.string.unable_to_fetch_makes));
    }
}
