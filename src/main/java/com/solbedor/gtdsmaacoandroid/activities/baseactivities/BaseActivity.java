/*
 * Base screen that reloads and saves app-wide state through GTDUtility when the system recreates
 * it, wires a shared header with back and right buttons, and keeps at most one blocking progress
 * dialog. Subclasses should call initHeader only after setting a layout that contains the header
 * views, and should pair each showProgress with hideProgress.
 */
package com.solbedor.gtdsmaacoandroid.activities.baseactivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;

/**
 * Base Activity class
 */

public class BaseActivity extends Activity {
    /**
     * Progress dialog for base activity.
     */
    protected ProgressDialog progress;

    /**
     * Public flag that onCreate resets to false each time the screen is created.
     */
    public boolean mProcessingBtnClick;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProcessingBtnClick = false;

        // A bundle exists only when the screen is being recreated, so app state is reloaded only
        // then, from what onSaveInstanceState stored.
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
     * If both labels are null the header is left untouched. A null back label hides btnLeft, while
     * a null right label leaves btnRight as the layout set it.
     */
    protected void initHeader(String backBtnLabel, String rightBtnLabel) {
        if (backBtnLabel != null || rightBtnLabel != null) {
            if (backBtnLabel != null) {
                findViewById(R.id.btnLeft).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.btnLeft)).setText(backBtnLabel);

                // The tap target is the rlBack container rather than the label. It finishes with
                // RESULT_OK, not a cancel result.
                findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseActivity.this.setResult(RESULT_OK);
                        BaseActivity.this.finish();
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
     * Show progress.
     *
     * @param ctx     the context fo the progress
     * @param message the message
     */

    protected void showProgress(Activity ctx, String message) {
        // Dismissing first means progress never refers to more than one dialog.
        hideProgress();

        progress = new ProgressDialog(ctx, R.style.ProgressTheme);
        try {
            if (progress != null) {
                progress.setMessage(message);
                // Neither the back key nor an outside tap closes the dialog, so only hideProgress
                // does.
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hide progress
     */

    protected void hideProgress() {
        try {
            if (progress != null && progress.isShowing())
                progress.cancel();
        } catch (Exception e) {
            Log.d("error", e.getMessage());
        }

        // The field is cleared even when cancel threw, so the next showProgress starts fresh.
        progress = null;
    }
}
