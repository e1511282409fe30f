package com.solbedor.gtdsmaacoandroid.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.solbedor.gtdsmaacoandroid.R;

/**
 * Handles progress dialog on UI and is responsible to show and remove
 * progressDialog on UI.
 *
 */
public class ProgressDialogHandler {

	/**
	 * One dialog is shared app-wide, so at most one progress dialog is shown at a time.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Creates a dialog lazily on first use. Later calls return the existing dialog even when given
	 * a different activity.
	 */
	public static ProgressDialog getProgressDialog(Activity activity) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(activity, R.style.ProgressTheme);
		return progressDialog;
	}

	/**
	 * Starts a progress dialog on UI
	 * 
	 * @param content
	 *            - sets the string displayed as message in progressDialog
	 */
	public static void startProgressDialog(Activity activity, String content) {

		// stop any previous progress dialog
		stopProgressDialog();

		// The dialog is always replaced so it is owned by the given activity. Failures to show it,
		// such as a window that is no longer valid, are swallowed.
		try {
            // start a new progress dialog

            progressDialog = new ProgressDialog(activity, R.style.ProgressTheme);
			getProgressDialog(activity).setCanceledOnTouchOutside(false);
			getProgressDialog(activity).setCancelable(false);
			getProgressDialog(activity).setMessage(content);
			getProgressDialog(activity).show();
		} catch (Exception e) {
			// ignore exception
		}
	}

	/**
	 * Stops a progress dialog from UI
	 */
	public static void stopProgressDialog() {
		// if progressDialog is not null than remove it from activity it was
		// called from
		if (progressDialog != null && progressDialog.isShowing()) {

			// dismiss can throw when the owning activity's window is gone; the error is logged and
			// ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
		}
	}
	
	/**
	 * Creates a dialog if none exists, so this returns false before any start.
	 */
	public static boolean isShowing(Activity activity) {
		return getProgressDialog(activity).isShowing();
	}

	@Override
	protected void finalize() throws Throwable {
		stopProgressDialog();
		super.finalize();
	}

}
