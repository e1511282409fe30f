/*
 * Base class for the app's Robolectric tests. It resets the GlobalVariables state before each test
 * and calls ParseTestReset after each one. Subclasses get helpers to launch activities, follow the
 * intents they start, wait for dialogs, load the remote configuration, cut the network and read
 * the installation id. Every wait goes through waitFor, which idles the main looper and polls a
 * condition every 20 ms until it holds or WAIT_MS runs out.
 */
package com.solbedor.gtdsmaacoandroid.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;
import com.solbedor.gtdsmaacoandroid.util.ConfigListener;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in services, whose
 * answers arrive on the main looper; these helpers idle it until what a test waits for comes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * 30000 ms, that is 30 s: a condition still false after that long fails the test.
     */
    protected static final long WAIT_MS = 30000;

    @Before
    public void clearAppState() {
        // Static fields outlive a single test in the same JVM. Without this reset, an appointment
        // or shop left by one test would change the next test's welcome screen.
        GlobalVariables.appointment = null;
        GlobalVariables.preferredShop = null;
        GlobalVariables.currentShop = null;
        GlobalVariables.repairOrdersList.clear();
    }

    @After
    public void resetParse() {
        // Runs after every test, including failed ones.
        ParseTestReset.destroy();
    }

    /** Idles the main looper until the condition holds; fails after WAIT_MS. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition has failed, so a condition already true
        // on the first idle returns at once. Sleeping 20 ms between polls gives work on other
        // threads time to post to the looper.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // Idling runs every task already queued on the main looper, including callbacks posted
            // by the code under test.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The next activity that the given one starts, waited for. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Callable hand the intent out, since it can only
        // capture final locals.
        final Intent[] next = new Intent[1];
        waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started intent is
                // seen once and a later call gets the next one.
                next[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned activity is laid out and on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the activity an intent names, as the system would. */
    protected static Activity follow(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, so the intent must be explicit; an
        // implicit intent has no component and causes a NullPointerException here.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The latest dialog, waited for while its message is not the expected one. */
    protected static AlertDialog alertWithText(final String text) throws Exception {
        waitFor("an alert saying " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest dialog is checked, and it must be showing; the text may sit in
                // any visible view of its window.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && containsText(dialog.getWindow().getDecorView(), text);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A depth-first search for a TextView whose text contains the given string. A view that is not
     * VISIBLE is skipped together with all its children, so text under a hidden parent is never
     * matched.
     */
    protected static boolean containsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /** Loads the remote configuration into the preferences, as the splash screen does. */
    protected static String loadConfiguration() throws Exception {
        // Null means that neither callback has run yet; waitFor polls until one of them writes
        // "loaded" or "failed".
        final String[] outcome = new String[1];
        GTDUtility.getParseConfigurations(RuntimeEnvironment.getApplication(), new ConfigListener() {
            @Override
            public void configLoaded() {
                outcome[0] = "loaded";
            }

            @Override
            public void configFailed() {
                outcome[0] = "failed";
            }
        });
        waitFor("the configuration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }

    /** Every network of the device reports itself disconnected. */
    protected static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile are both marked disconnected and the active network is cleared. Code
        // that asks for the active network gets null, and code that checks each type finds none
        // connected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            Shadows.shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The objectId of this app's installation, once it is saved. */
    protected static String installationId() throws Exception {
        // The installation has an objectId only after the server has saved it, so this polls until
        // it is non-null.
        waitFor("the installation to be saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ParseInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        assertNotNull(id);
        return id;
    }
}
