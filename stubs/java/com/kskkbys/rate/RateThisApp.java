/*
 * Stand-in for the RateThisApp library: counts launches (onStart) in preferences and, once they reach the
 * threshold, shows the rate dialog with the app's rta_dialog_* strings. Rating opens the store page
 * and ends the asking, "no" ends it, "later" starts the count again.
 */
package com.kskkbys.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_LAUNCHES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final int LAUNCH_TIMES = 10;

    private RateThisApp() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unlike the library, which also waits a number of days after install, only the launch count
     * and the opt-out flag decide here.
     */
    public static boolean shouldShow(Context context) {
        SharedPreferences prefs = prefs(context);
        return !prefs.getBoolean(KEY_OPT_OUT, false) && prefs.getInt(KEY_LAUNCHES, 0) >= LAUNCH_TIMES;
    }

    /** Counts a launch. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the count is kept; the library also records the install date here.
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    /** Shows the dialog when the launch count has reached the threshold. */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (!shouldShow(context))
            return false;
        showRateDialog(context);
        return true;
    }

    public static void showRateDialog(final Context context) {
        final SharedPreferences prefs = prefs(context);
        new AlertDialog.Builder(context)
                .setTitle(string(context, "rta_dialog_title"))
                .setMessage(string(context, "rta_dialog_message"))
                .setPositiveButton(string(context, "rta_dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            // no store on this device
                        }
                    }
                })
                .setNeutralButton(string(context, "rta_dialog_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(KEY_LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(string(context, "rta_dialog_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    }
                })
                .show();
    }

    private static String string(Context context, String name) {
        // Reads the strings by name from the app's own package, where the library ships its own; a
        // missing name gives id 0, and getString then throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
