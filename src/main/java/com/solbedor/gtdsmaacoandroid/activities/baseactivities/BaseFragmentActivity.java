/*
 * Fragment-capable counterpart of the plain base screen. It keeps app-wide state through
 * GTDUtility across recreation, sets up the shared back and right header buttons, and holds a
 * single non-cancelable progress dialog. initHeader needs a layout with btnLeft, rlBack and
 * btnRight already set, and each showProgress should be followed by hideProgress.
 */
package com.solbedor.gtdsmaacoandroid.activities.baseactivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;

/**
 * Base Activity class for Application
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Progress dialog for base activity.
     */
    protected ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is non-null only on recreation, and only then is state pulled back
        // from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            GTDUtility.loadApp(this, savedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GTDUtility.saveApp(this, outState);
    }

    /**
     * Does nothing when both labels are null. A null back label sets btnLeft to GONE, but a null
     * right label does not touch btnRight's visibility.
     */
    protected void initHeader(String backBtnLabel, String rightBtnLabel) {
        if (backBtnLabel != null || rightBtnLabel != null) {
            if (backBtnLabel != null) {
                findViewById(R.id.btnLeft).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.btnLeft)).setText(backBtnLabel);

                // The click goes to the rlBack container and closes the screen with RESULT_OK.
                findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseFragmentActivity.this.setResult(RESULT_OK);
                        BaseFragmentActivity.this.finish();
                    }
                });
            } else {
                findViewById(R.id.btnLeft).setVisibility(View.GONE);
            }

            if (rightBtnLabel != null) {
                ((TextView) findViewById(R.id.btnRight)).setText(rightBtnLabel);
                findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show Progress
     *
     * @param ctx     the context of the progress
     * @param message the message
     */
    protected void showProgress(Activity ctx, String message) {
        // Any earlier dialog is dismissed so only one is tracked in progress.
        hideProgress();

        progress = new ProgressDialog(ctx, R.style.ProgressTheme);
        try {
            if (progress != null) {
                progress.setMessage(message);
                // Back-key and outside-touch dismissal are both off, which leaves hideProgress as
                // the only way to close it.
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hide progress.
     */
    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing())
                progress.cancel();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

        // Nulled whether or not cancel succeeded, so a later hide is a no-op and a later show
        // creates a new dialog.
        progress = null;
    }
}
