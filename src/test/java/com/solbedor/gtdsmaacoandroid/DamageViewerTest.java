/*
 * Robolectric tests of the damage viewer screen, and of how the vehicle identification screen
 * starts it, restarts it and brings it back. Each test loads the remote configuration first and
 * sets GlobalVariables.isBackFromViewer. With the flag false, Next starts the viewer plainly; with
 * it true, Next starts it with a reinit extra. A vehicle is made ready either by typing a VIN into
 * the entry alert or by opening identification with a year, make, model and style already chosen.
 * In both cases the test waits until the vinDetails preference isVehicleDownloaded turns true.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solbedor.gtdsmaacoandroid.activities.damagephotos.PhotosActivity;
import com.solbedor.gtdsmaacoandroid.activities.damageviewer.PluginActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.OverviewStepsActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J7: the damage viewer on its Unity stand-in, and its entry points. */
public class DamageViewerTest extends AppTest {

    /** Decodes a VIN on the identification screen and waits until Next can go on. */
    private static VehicleIdentificationActivity decoded(String vin) throws Exception {
        final VehicleIdentificationActivity screen = launch(VehicleIdentificationActivity.class);
        // Enter VIN opens an alert, and the VIN is typed into that alert's edit field.
        screen.enterVINClicked(null);
        ((EditText) alertWithText(screen.getString(R.string.vin_entry_message)).findViewById(R.id.alertEdit)).setText(vin);
        // The decode is done once vinDetails marks the vehicle as downloaded.
        waitFor("the decoded vehicle", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getSharedPreferences("vinDetails", 0).getBoolean("isVehicleDownloaded", false);
            }
        });
        return screen;
    }

    /**
     * True only when every direct child is VISIBLE; a group with no children also counts as
     * visible.
     */
    private static boolean childrenVisible(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() != View.VISIBLE)
                return false;
        }
        return true;
    }

    @Test
    public void nextOpensTheViewerWhoseEntryPointsLeadOn() throws Exception {
        loadConfiguration();
        // With the flag false, Next starts the viewer without reinit.
        GlobalVariables.isBackFromViewer = false;
        VehicleIdentificationActivity identification = decoded("1HGCR2F30FA000001");
        identification.vehicleIdentificationNextClicked(null);
        Intent viewerIntent = nextStarted(identification);
        assertEquals(PluginActivity.class.getName(), viewerIntent.getComponent().getClassName());

        // Only created at first, so it can be checked that the decor's first child is hidden
        // before start and resume.
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class, viewerIntent).create();
        final ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        assertEquals(View.INVISIBLE, decor.getChildAt(0).getVisibility());
        controller.start().resume();
        // Polls until every direct child of the decor is visible after resume.
        waitFor("the viewer's views to show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return childrenVisible(decor);
            }
        });
        PluginActivity viewer = controller.get();
        // The static path set for the viewer ends in /Graphics/.
        assertTrue(PluginActivity.path.endsWith("/Graphics/"));

        // The static next and back entry points start the photos screen and the identification
        // screen.
        PluginActivity.next(viewer);
        assertEquals(PhotosActivity.class.getName(), nextStarted(viewer).getComponent().getClassName());
        PluginActivity.back(viewer);
        assertEquals(VehicleIdentificationActivity.class.getName(), nextStarted(viewer).getComponent().getClassName());
    }

    /** Next restarts the viewer for a new vehicle; once that start returns, the viewer comes to the front and Back works. */
    private static void restartsThenBringsBackTheViewer(VehicleIdentificationActivity identification) throws Exception {
        identification.vehicleIdentificationNextClicked(null);
        Intent viewerIntent = nextStarted(identification);
        // The reinit extra is set, and a viewer created from that intent finishes at once.
        assertTrue(viewerIntent.getBooleanExtra("reinit", false));
        assertTrue(Robolectric.buildActivity(PluginActivity.class, viewerIntent).create().get().isFinishing());

        // When that start returns canceled, identification starts the viewer again without reinit.
        Shadows.shadowOf(identification).receiveResult(viewerIntent, Activity.RESULT_CANCELED, null);
        Intent viewer = nextStarted(identification);
        assertEquals(PluginActivity.class.getName(), viewer.getComponent().getClassName());
        assertFalse(viewer.hasExtra("reinit"));
        // Back from identification then leads to the overview of steps.
        identification.onBackPressed();
        assertEquals(OverviewStepsActivity.class.getName(), nextStarted(identification).getComponent().getClassName());
    }

    @Test
    public void aNewDecodeOrSelectionAfterReturningRestartsTheViewer() throws Exception {
        loadConfiguration();
        // With the flag true, Next must restart the viewer with reinit.
        GlobalVariables.isBackFromViewer = true;
        restartsThenBringsBackTheViewer(decoded("2HGFB2F50FH000002"));

        // Extras for a vehicle picked by year, make, model and style rather than decoded from a
        // VIN.
        Intent selected = new Intent(RuntimeEnvironment.getApplication(), VehicleIdentificationActivity.class)
                .putExtra("isFrom", "isFromSelectVehicle").putExtra("yearMakeModel", "2015 Honda Accord").putExtra("year", "2015")
                .putExtra("make", "Honda").putExtra("model", "Accord").putExtra("style", "LX 4dr Sedan").putExtra("vehicleId", "HACC").putExtra("bodyStyleCode", "SD4");
        GlobalVariables.isBackFromViewer = true;
        // The flag is set again and vinDetails cleared, so the wait below only ends on this
        // selection's download and not on the earlier decode's.
        RuntimeEnvironment.getApplication().getSharedPreferences("vinDetails", 0).edit().clear().commit();
        final VehicleIdentificationActivity identification = launch(VehicleIdentificationActivity.class, selected);
        waitFor("the selected vehicle's graphics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return identification.getSharedPreferences("vinDetails", 0).getBoolean("isVehicleDownloaded", false);
            }
        });
        restartsThenBringsBackTheViewer(identification);
    }
}
