/*
 * A fixed screen that shows the act_show_vin layout under a header built with the button_back
 * string; it keeps no state and reads no extras.
 */
package com.solbedor.gtdsmaacoandroid.activities.vehicleselection;

import android.os.Bundle;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;

/**
 * Shows where the VIN is found on a vehicle.
 */
public class ShowVINActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_vin);
		initHeader(getString(R.string.button_back), null);
	}
}
