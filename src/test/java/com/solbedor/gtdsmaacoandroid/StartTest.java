package com.solbedor.gtdsmaacoandroid;

import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTestReset;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.OverviewStepsActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void resetParse() {
        ParseTestReset.destroy();
    }

    /** The first launch routes to the overview of steps, whether or not the backend answers. */
    @Test
    public void firstLaunchEndsOnOverview() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(splash).getNextStartedActivity();
            if (next == null)
                Thread.sleep(50);
        }
        assertNotNull("no screen after the splash", next);
        assertEquals(OverviewStepsActivity.class.getName(), next.getComponent().getClassName());
    }
}
