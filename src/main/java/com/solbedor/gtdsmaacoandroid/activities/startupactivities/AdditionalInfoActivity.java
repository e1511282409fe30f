/*
 * Plain about screen with a back header, whose one click handler opens the license information
 * screen.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;

public class AdditionalInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_additional_info);
		initHeader(getString(R.string.about_back), null);
	}
	
	/**
	 * The View parameter fits the signature Android needs for an onClick handler named in a
	 * layout.
	 */
	public void gotoZXingInfoScreen(View view) {
		Intent intent = new Intent(this, LicenseInfoActivity.class);
		startActivity(intent);
	}
}
