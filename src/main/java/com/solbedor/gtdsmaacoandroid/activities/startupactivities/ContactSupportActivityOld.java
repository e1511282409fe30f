/*
 * Uses the contact-support layout with a close and a submit header, and records a help-cancel
 * metric when the user leaves with back.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;

public class ContactSupportActivityOld extends BaseActivity {
	
	private View rootView;
	private EditText edtPhone;
	private EditText edtName;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contact_support);
		initHeader(getString(R.string.back_close), getString(R.string.button_submit));
	}
	
	@Override
	public void onBackPressed() {
		// The superclass back handling runs first, then the metric is saved and finish() closes
		// the screen.
		super.onBackPressed();
		GTDUtility.saveMetrics(getString(R.string.pm_loginhelpcancel));
		finish();
	}	
}
