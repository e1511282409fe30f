/*
 * Contact-support screen that renders the HTML text saved under ContactSupportText in the support
 * TextView, and offers a handler that opens the accessibility screen.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

public class ContactSupportActivity extends BaseActivity {
	
	private View rootView;
	private EditText edtPhone;
	private EditText edtName;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contact_support);
		initHeader(getString(R.string.button_back), null);
		initViews();
	}
	
	/**
     * Initialise all user interface views
     */
    private void initViews() {
    	// The text is cached in GlobalVariables as well as shown, and it is reloaded from
    	// preferences each time the screen is created.
    	GlobalVariables.contactSupportText = SharedPrefUtil.getStringValue(this, "ContactSupportText");
		((TextView)findViewById(R.id.txtSupport)).setText(Html.fromHtml(GlobalVariables.contactSupportText));
		((TextView)findViewById(R.id.txtSupport)).setLinksClickable(true);		
	}
	
	/**
	 * Click handler bound from the layout; it starts AccessibilityActivity above this screen, so
	 * back returns here.
	 */
	public void gotoAccessibility(View view) {
		Intent intent = new Intent(this, AccessibilityActivity.class);
		startActivity(intent);
	}
}
