package com.solbedor.gtdsmaacoandroid.activities.damageviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.damagephotos.PhotosActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.VehicleIdentificationActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Hosts the Unity damage viewer. Its static fields are shared with PhotosActivity and the static
 * entry points.
 */
public class PluginActivity extends UnityPlayerNativeActivity {

	static public boolean isBack = false;
	static ViewGroup viewGroup;
	static public Context ctx;
	/**
	 * Set when state is saved while the loading dialog is up. While true, PhotosActivity closes
	 * immediately and onResume here jumps to next.
	 */
	static public boolean showingProgress;
	static public ProgressDialog progress;
	static public boolean enablePaintMode = true;
	public static String path = "";
	
	public PluginActivity() {
	}

	// Opens the photos screen.
	public static void next(Context c) {
		Log.d("PluginActivity", "Next method is called in Android");
		isBack = true;
		c.startActivity(new Intent(c, PhotosActivity.class));
	}
	
	// Returns to the vehicle identification screen.
	public static void back(final Context c) {
		Log.d("PluginActivity", "back method is called in Android");
		isBack = false;
		showingProgress = false;
		Log.d("PluginActivity",
				"viewGroup count " + viewGroup.getChildCount());
		Intent intent = new Intent(ctx, VehicleIdentificationActivity.class);
		((Activity) ctx).startActivity(intent);
	}

	//The 'showProgressLoading()' method shows a progress dialog while photos are loading.
	public static void showProgressLoading() {
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progress = new ProgressDialog(ctx, AlertDialog.THEME_HOLO_DARK);
				progress.setMessage("Loading Photos...");
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();
			}
		});
	}

	//A method is used to close the progress dialog; showProgressLoading makes a new one each time.
	public static void hideProgressLoading() {
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progress.dismiss();
			}
		});
	}

	@Override
	//Overriding method used to handle an event when the damage viewer is created or reinitialized.
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle bundle = getIntent().getExtras();
		// A "reinit" launch closes at once and leaves all static state untouched.
		if (bundle != null && bundle.containsKey("reinit")) {
			finish();
		} else {
			ctx = this;
			Log.d("PluginActivity", "onCreate()");
			
			//The viewGroup variable used to obtain the root view group of the activity.
			viewGroup = (ViewGroup) this.getWindow()
					.getDecorView();
			//The 'setBackgroundResource' is applied to the viewGroup and the 'for' loop iterates through all of the viewgroup's children and makes them invisible
			// so that they are hidden initially.
			viewGroup.setBackgroundResource(R.drawable.damage_viewer_loading);
			
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				viewGroup.getChildAt(i).setVisibility(View.INVISIBLE);
			}
			//saving the pm_loadeddamageviewer metric to document that the damage viewer has loaded.
			GTDUtility.saveMetrics(getString(R.string.pm_loadeddamageviewer));
			if (savedInstance != null) {
				enablePaintMode = savedInstance.getBoolean("enablePaintMode");
				isBack = savedInstance.getBoolean("isBack");
				GlobalVariables.isBackFromViewer = savedInstance
						.getBoolean("isBackFromViewer");
				showingProgress = savedInstance.getBoolean("showingProgress");
				path = savedInstance.getString("path");

			}

			//The 'path' variable stores the path of the external unzipped file directory.
			path = GTDUtility.getExternalUnzippedFileLoc(this)
					.getAbsolutePath() + "/";

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result closes the viewer.
		finish();
	}

	@Override
	//A method invoked when the activity resumes from being a background state.
	protected void onResume() {
		super.onResume();
		// This no-op task exists only for its onPostExecute, which shows the views hidden in
		// onCreate once the task has finished.
		new ShowViewsTask().execute("");
		
		Log.d("DamageViewer", "step8 : onResume");
		// Returning from photos hides the dialog unless a save recorded it, restores the Unity
		// camera, then clears both flags.
		if (isBack) {
			if (!showingProgress && progress != null && progress.isShowing()) {
				hideProgressLoading();
			}

			// The object and method names must match those in the Unity scene.
			UnityPlayer.UnitySendMessage("MultiViewsCapture_Android",
					"restoreBackupMainCamera", "");
			isBack = false;
			showingProgress = false;
		} else if (showingProgress) {
			next(ctx);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled here
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Recorded only while the dialog is visible and this is not a return from photos.
		if (progress != null && progress.isShowing() && (!isBack)) {
			showingProgress = true;
		}
		outState.putString("path", path);
		outState.putBoolean("enablePaintMode", enablePaintMode);
		outState.putBoolean("isBack", isBack);
		outState.putBoolean("isBackFromViewer",
				GlobalVariables.isBackFromViewer);
		outState.putBoolean("showingProgress", showingProgress);
	}

	private class ShowViewsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return "Executed";
		}

		//Overriding method used to set visible each view when the damage viewer's view is 
		// ready to be displayed. 
		@Override
		protected void onPostExecute(String result) {
			Log.d("PluginActivity", "setView " + viewGroup.getChildCount());
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				// Undoes the INVISIBLE set in onCreate.
				viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
}
