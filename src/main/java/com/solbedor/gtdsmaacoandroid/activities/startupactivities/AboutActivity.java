package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;

/**
 * Shows the about text and the app's version, and leads on to the additional information screen.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		initHeader(getString(R.string.button_back), null);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.txtVersionName)).setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			findViewById(R.id.txtVersionName).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens AdditionalInfoActivity; a layout's onClick handler.
	 */
	public void gotoAdditionalInfo(View view) {
		startActivity(new Intent(this, AdditionalInfoActivity.class));
	}
}
