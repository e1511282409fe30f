/*
 * Robolectric tests of how the app records usage metrics and reads the Configuration rows into
 * shared preferences and globals. Rows are looked up and edited through ParseRest. A test that
 * changes a row restores it in a finally block, because the same rows are read by every later
 * test. One test swaps in an application whose Parse server cannot be reached, to check that a
 * failed load writes nothing; the last test checks version name comparison on its own.
 */
package com.solbedor.gtdsmaacoandroid;

import android.content.Context;

import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.support.ParseRest;
import com.solbedor.gtdsmaacoandroid.support.UnreachableParseApplication;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J17: usage metrics and the remote configuration, with the rules of getParseConfigurations. */
public class ConfigurationTest extends AppTest {

    /**
     * The Robolectric application, used as the context for preference reads.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Object id of the first Configuration row whose key matches exactly; getJSONObject(0) throws
     * JSONException when no row has that key.
     */
    private static String rowId(String key) throws Exception {
        return ParseRest.find("Configuration", new JSONObject().put("key", key)).getJSONObject(0).getString("objectId");
    }

    @Test
    public void aScreenLoadStoresAMetricsRowForTheInstallation() throws Exception {
        // The random suffix keeps the event name unique, so exactly one matching row is expected
        // even if rows from earlier runs remain.
        final String event = "TestEvent-" + UUID.randomUUID();
        GTDUtility.saveMetrics(event);
        // A one-element array lets the anonymous Callable hand its last query result out to the
        // assertions.
        final JSONArray[] rows = new JSONArray[1];
        waitFor("the metrics row", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                rows[0] = ParseRest.find("MetricsData", new JSONObject().put("eventName", event));
                // Polled, because the row may not exist yet when saveMetrics returns.
                return rows[0].length() == 1;
            }
        });
        assertEquals(installationId(), rows[0].getJSONObject(0).getJSONObject("installation").getString("objectId"));
        // eventDate is text of two digits, two digits and four digits joined by dashes, then a
        // time of three two-digit parts.
        assertTrue(rows[0].getJSONObject(0).getString("eventDate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void theRowsAreReadIntoThePreferences() throws Exception {
        // loadConfiguration reports loaded on success and failed when the server cannot be
        // reached, as the failed-load test below shows.
        assertEquals("loaded", loadConfiguration());
        Context context = context();

        assertEquals("1001", SharedPrefUtil.getStringValue(context, "orgID"));
        assertEquals("http://localhost:4569", SharedPrefUtil.getStringValue(context, "amazonEndpoint"));
        // suppressedVehicleMakes reads back as a list with its entries in order.
        assertEquals(Arrays.asList("Harley-Davidson", "Vespa"), SharedPrefUtil.getValues(context, "suppressedVehicleMakes"));
        // showYelp ends up in a global flag rather than in a preference.
        assertTrue(GlobalVariables.showYelp);
        assertTrue(SharedPrefUtil.getStringValue(context, "ContactSupportText").contains("800-555-0199"));
    }

    @Test
    public void keysMatchWithoutCaseAndShowYelpNeedsYes() throws Exception {
        String orgRow = rowId("OrgID");
        String yelpRow = rowId("ShowYelp");
        // The key is rewritten in upper case to show that keys match without case, and the value
        // changes so the new read can be told apart from the stored 1001.
        ParseRest.update("Configuration", orgRow, new JSONObject().put("key", "ORGID").put("value", "2002"));
        // True instead of Yes must leave showYelp false.
        ParseRest.update("Configuration", yelpRow, new JSONObject().put("value", "True"));
        try {
            loadConfiguration();
            Context context = context();
            assertEquals("2002", SharedPrefUtil.getStringValue(context, "orgID"));
            assertFalse(GlobalVariables.showYelp);
        } finally {
            // Restores both rows so that later tests see the original key, the value 1001 and Yes.
            ParseRest.update("Configuration", orgRow, new JSONObject().put("key", "OrgID").put("value", "1001"));
            ParseRest.update("Configuration", yelpRow, new JSONObject().put("value", "Yes"));
        }
    }

    @Test
    public void theApiVersionFallsBackToItsDefault() throws Exception {
        String versionRow = rowId("Autosource.API.Version");
        // Renaming the key hides the row from the loader, so the version has to come from the
        // default.
        ParseRest.update("Configuration", versionRow, new JSONObject().put("key", "Autosource.API.Version.Unused"));
        // The global is preset to another value, so a loader that kept the global's value would
        // fail the 1.5.0 check.
        GlobalVariables.autosourceAPIVersion = "0.1";
        try {
            loadConfiguration();
            assertEquals("1.5.0", SharedPrefUtil.getStringValue(context(), "autosourceAPIVersion"));
        } finally {
            ParseRest.update("Configuration", versionRow, new JSONObject().put("key", "Autosource.API.Version"));
        }
    }

    @Test
    @Config(application = UnreachableParseApplication.class)
    public void aFailedLoadStoresNothing() throws Exception {
        assertEquals("failed", loadConfiguration());
        Context context = context();

        // Neither preference was written, so both read back as null.
        assertNull(SharedPrefUtil.getStringValue(context, "orgID"));
        assertNull(SharedPrefUtil.getStringValue(context, "serviceURL"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 2 is below 10 even though the text 2 sorts after 1.
        assertEquals(-1, GTDUtility.compareVersionNames("1.2", "1.10"));
        assertEquals(1, GTDUtility.compareVersionNames("2.0", "1.9.9"));
        // An extra trailing part counts as larger, so 1.2 is below 1.2.0.
        assertEquals(-1, GTDUtility.compareVersionNames("1.2", "1.2.0"));
        assertEquals(0, GTDUtility.compareVersionNames("1.0", "1.0"));
    }
}
