package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.os.Bundle;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;

/**
 * Shows the licence of the barcode library that the VIN scanner uses.
 */
public class LicenseInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_license_info);
		initHeader(getString(R.string.button_back), null);
	}
}
