/*
 * Shows the accessibility text saved under the AccessibilityText preference as HTML in one
 * TextView, with links the user can tap.
 */
package com.solbedor.gtdsmaacoandroid.activities.startupactivities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

public class AccessibilityActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accessibility);
		// The header gets the back label and no right-hand button text.
		initHeader(getString(R.string.button_back), null);
		initViews();
	}

    /**
     * Initialise all user interface views
     */
    private void initViews() {
    	// The global is reloaded from preferences each time the screen is created, so a newly
    	// stored text appears on the next open.
    	GlobalVariables.accessibilitiesText = SharedPrefUtil.getStringValue(this, "AccessibilityText");
    	((TextView)findViewById(R.id.txtAccessibility)).setLinksClickable(true);		
		((TextView)findViewById(R.id.txtAccessibility)).setText(Html.fromHtml(GlobalVariables.accessibilitiesText));
		((TextView)findViewById(R.id.txtAccessibility)).setMovementMethod(LinkMovementMethod.getInstance());
	}
}
