package com.solbedor.gtdsmaacoandroid;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solbedor.gtdsmaacoandroid.activities.damagephotos.PhotosActivity;
import com.solbedor.gtdsmaacoandroid.activities.damageviewer.PluginActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J7: the damage viewer on its Unity stand-in, and its entry points. */
public class DamageViewerTest extends AppTest {

    /** Decodes a VIN on the identification screen and waits until Next can go on. */
    private static VehicleIdentificationActivity decoded(String vin) throws Exception {
        final VehicleIdentificationActivity screen = launch(VehicleIdentificationActivity.class);
        screen.enterVINClicked(null);
        ((EditText) alertWithText(screen.getString(R.string.vin_entry_message)).findViewById(R.id.alertEdit)).setText(vin);
        waitFor("the decoded vehicle", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getSharedPreferences("vinDetails", 0).getBoolean("isVehicleDownloaded", false);
            }
        });
        return screen;
    }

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
        GlobalVariables.isBackFromViewer = false;
        VehicleIdentificationActivity identification = decoded("1HGCR2F30FA000001");
        identification.vehicleIdentificationNextClicked(null);
        Intent viewerIntent = nextStarted(identification);
        assertEquals(PluginActivity.class.getName(), viewerIntent.getComponent().getClassName());

        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class, viewerIntent).create();
        final ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        assertEquals(View.INVISIBLE, decor.getChildAt(0).getVisibility());
        controller.start().resume();
        waitFor("the viewer's views to show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return childrenVisible(decor);
            }
        });
        PluginActivity viewer = controller.get();
        assertTrue(PluginActivity.path.endsWith("/Graphics/"));

        PluginActivity.next(viewer);
        assertEquals(PhotosActivity.class.getName(), nextStarted(viewer).getComponent().getClassName());
        PluginActivity.back(viewer);
        assertEquals(VehicleIdentificationActivity.class.getName(), nextStarted(viewer).getComponent().getClassName());
    }

    @Test
    public void aNewDecodeAfterReturningRestartsTheViewer() throws Exception {
        loadConfiguration();
        GlobalVariables.isBackFromViewer = true;
        VehicleIdentificationActivity identification = decoded("2HGFB2F50FH000002");
        identification.vehicleIdentificationNextClicked(null);
        Intent viewerIntent = nextStarted(identification);

        assertTrue(viewerIntent.getBooleanExtra("reinit", false));
        assertTrue(Robolectric.buildActivity(PluginActivity.class, viewerIntent).create().get().isFinishing());
    }
}
