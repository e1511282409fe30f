/*
 * Tests the VIN screen: entering a VIN in a dialog or by scanning, decoding it into year, make and
 * model, downloading and unzipping the vehicle graphics into external storage, and the state of
 * the Next button. Before each test the configuration is loaded, isBackFromViewer is cleared and a
 * fresh screen is stored in the field the helpers use; some tests relaunch it and reassign the
 * field. graphicsSource waits for the saved "isVehicleDownloaded" flag and a Car/source.txt marker
 * in the unzipped folder, then returns that marker's text so a test can tell which graphics
 * package was installed.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.ShowVINActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4 and J6: identifying the vehicle by VIN, and fetching its graphics. */
public class VehicleIdentificationTest extends AppTest {

    /**
     * Reassigned by tests that relaunch the screen, so the helpers always act on the current
     * instance.
     */
    private VehicleIdentificationActivity screen;

    @Before
    public void openScreen() throws Exception {
        loadConfiguration();
        // Cleared so a new screen starts without restoring a previously decoded vehicle.
        GlobalVariables.isBackFromViewer = false;
        screen = launch(VehicleIdentificationActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits until the graphics are in place, and says which zip they came from. */
    private String graphicsSource() throws Exception {
        final File source = new File(GTDUtility.getExternalUnzippedFileLoc(screen), "Car/source.txt");
        // Mode 0 is MODE_PRIVATE, and "vinDetails" is the preferences file the screen saves the
        // decoded vehicle to.
        final SharedPreferences saved = screen.getSharedPreferences("vinDetails", 0);
        // Waits for both the flag and the marker file; checking only the flag could let the file
        // read below run before unzipping has finished.
        waitFor("the vehicle's graphics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved.getBoolean("isVehicleDownloaded", false) && source.exists();
            }
        });
        // Logo.png must also be in the unzipped root.
        assertTrue(new File(GTDUtility.getExternalUnzippedFileLoc(screen), "Logo.png").exists());
        // The marker's text is trimmed so a trailing newline does not break the comparison.
        return new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).trim();
    }

    private void typeVin(String vin) throws Exception {
        screen.enterVINClicked(null);
        // The dialog is found by its message and is never confirmed; the tests expect decoding to
        // follow from setting the text alone.
        AlertDialog entry = alertWithText(screen.getString(R.string.vin_entry_message));
        ((EditText) entry.findViewById(R.id.alertEdit)).setText(vin);
    }

    @Test
    public void aTypedVinIsDecodedAndItsVehicleGraphicsFetched() throws Exception {
        typeVin("1HGCR2F30FA000001");

        assertEquals("HACC/SD4", graphicsSource());
        assertEquals("2015 Honda Accord", text(R.id.yearMakeModelText));
        assertTrue(screen.findViewById(R.id.vehicleIdentificationNext).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.genericVehicleText).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.edmundsImage).getVisibility());
        assertEquals("Honda", screen.getSharedPreferences("vinDetails", 0).getString("make", null));
    }

    @Test
    public void aVinOnlyEdmundsKnowsTakesItsPathAndTheBundledGraphics() throws Exception {
        // Only the second decoding path knows this VIN, which shows the edmundsImage view and the
        // generic-vehicle text and installs the bundled graphics.
        typeVin("5YJSA1E26FF000005");

        assertEquals("bundled", graphicsSource());
        assertEquals("2015 Tesla Model S", text(R.id.yearMakeModelText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edmundsImage).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.genericVehicleText).getVisibility());
    }

    @Test
    public void aScannedVinIsTrimmedOfItsLeadingI() throws Exception {
        screen.scanVINClicked(null);
        Intent scan = Shadows.shadowOf(screen).getNextStartedActivity();
        Shadows.shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "I2T3RFREV1GW000004"));

        assertEquals("SUV", graphicsSource());
        assertEquals("2016 Toyota RAV4", text(R.id.yearMakeModelText));
    }

    @Test
    public void aScanOfAnotherLengthGivesTheScanAlert() throws Exception {
        screen.scanVINClicked(null);
        Intent scan = Shadows.shadowOf(screen).getNextStartedActivity();
        // A 5-character scan is neither 17 characters nor 18 with a leading I, so the scan alert
        // appears instead of a decode.
        Shadows.shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));

        alertWithText(screen.getString(R.string.vin_scan_error_message));
    }

    @Test
    public void nextBeforeADecodeAsksForTheVin() throws Exception {
        // With no VIN decoded yet, Next shows the VIN-required alert instead of moving on.
        screen.vehicleIdentificationNextClicked(null);
        alertWithText(screen.getString(R.string.vin_required_message));
    }

    @Test
    public void whereIsTheVinOpensItsScreen() throws Exception {
        screen.whereIsVINClicked(null);
        assertEquals(ShowVINActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void theDecodedVehicleIsRestoredOnReturn() throws Exception {
        typeVin("1FTFW1EF5FF000003");
        assertEquals("PK4", graphicsSource());

        // With this flag set, the relaunched screen restores the last decoded vehicle and keeps
        // Next enabled without a new decode.
        GlobalVariables.isBackFromViewer = true;
        screen = launch(VehicleIdentificationActivity.class);
        assertEquals("2015 Ford F-150", text(R.id.yearMakeModelText));
        assertTrue(screen.findViewById(R.id.vehicleIdentificationNext).isEnabled());
    }

    @Test
    public void aFailedDownloadDisablesNextAndNextRetries() throws Exception {
        // Set in preferences before relaunching, so the new screen downloads from a bucket that
        // does not exist; the download fails, an alert appears and Next is disabled.
        SharedPrefUtil.putValues(screen, "amazonBucketName", "no-such-bucket");
        screen = launch(VehicleIdentificationActivity.class);
        typeVin("2HGFB2F50FH000002");
        alertWithText("Download of graphics failed");
        assertFalse(screen.findViewById(R.id.vehicleIdentificationNext).isEnabled());

        // The static bucket name is corrected directly. Next then retries the download instead of
        // moving on, and it is enabled again once the graphics are in place.
        GlobalVariables.amazonBucketName = "gtd-graphics";
        screen.vehicleIdentificationNextClicked(null);
        assertEquals("SD4", graphicsSource());
        assertTrue(screen.findViewById(R.id.vehicleIdentificationNext).isEnabled());
    }
}
