/*
 * Overview of the steps, which logs a load metric and picks one of two headers from the
 * isFirstTime preference. On a first run only a close button shows; it clears the flag and goes to
 * the welcome screen. Later runs show a back control that does the same through onBackPressed. The
 * start button opens DummyActivity, and mProcessingBtnClick blocks repeat taps until the screen
 * resumes.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.vehicleselection.DummyActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

public class OverviewStepsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GTDUtility.saveMetrics(getString(R.string.pm_overviewofstepsload));
		setContentView(R.layout.overview_steps_activity);
		// A missing key counts as a first run, so the flag is written as true before it is read
		// below.
		if(!SharedPrefUtil.getSharedPreferences(this).contains("isFirstTime")) {
			SharedPrefUtil.putValues(this, "isFirstTime", true);
		}
		if(SharedPrefUtil.getBooleanValue(this, "isFirstTime")) {
			findViewById(R.id.rlBack).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnRight)).setText(R.string.alert_close);
			findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is cleared first, so the next open of this screen shows the back
					// control instead of the close button.
					SharedPrefUtil.putValues(OverviewStepsActivity.this, "isFirstTime", false);
					closeClicked(v);
				}
			});
		} else {
			findViewById(R.id.rlBack).setVisibility(View.VISIBLE);
			findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPrefUtil.putValues(OverviewStepsActivity.this, "isFirstTime", false);
					// On this branch the flag is already false, so onBackPressed goes on to the
					// welcome screen.
					onBackPressed();
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lets the start button work again when the user comes back to this screen.
		mProcessingBtnClick = false;
	}

	public void startClicked(View view) {
		// Repeat taps are ignored until onResume resets the flag.
		if (!mProcessingBtnClick) {
			mProcessingBtnClick = true;
			GlobalVariables.isBackFromViewer = false;
			GTDUtility.saveMetrics(getString(R.string.pm_overviewstepsstartbuttonclicked));
			Intent intent = new Intent(this, DummyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	public void closeClicked(View view) {
		SharedPrefUtil.putValues(this, "appointmentExists", false);
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 0);		
	}
	
	@Override
	public void onBackPressed() {
		// While isFirstTime is true the system back key does nothing, so on a first run the user
		// can leave only through the close button.
		if(!SharedPrefUtil.getBooleanValue(this, "isFirstTime")) {
			SharedPrefUtil.putValues(this, "appointmentExists", false);
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
		}
	}
	
	
}
