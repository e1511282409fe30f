/*
 * Shows the repair orders already collected in GlobalVariables.repairOrdersList: a count line
 * above a list fed by ROListAdapter, read from that shared list rather than fetched here.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.adapters.ROListAdapter;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

public class ROListActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ro_list);
		((TextView) findViewById(R.id.txtCount)).setText(String.format(getString(R.string.ro_list_found_text), GlobalVariables.repairOrdersList.size()));
		setListAdapter();
		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
	
	private void gotoFindRO() {
		Intent intent = new Intent(ROListActivity.this,FindROActivity.class);
		intent.putExtra("isBack", "isFromWelcome");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// With an isBack extra, back goes to FindROActivity and passes isBack on, so that screen's
		// own back then leads to the welcome screen.
		if (getIntent().hasExtra("isBack")) {
			gotoFindRO();
		}
		else {
	
		super.onBackPressed();
		}
	}
	
	private void setListAdapter()
	{
		View divider = new View(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,2);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		ListView roListView = (ListView) findViewById(R.id.roList);
		roListView.setDivider(null); // remove the default divider line
		// The adapter receives the shared GlobalVariables list directly, the same list whose size
		// fills txtCount in onCreate.
		ROListAdapter roListAdapter  = new ROListAdapter(this, 0, GlobalVariables.repairOrdersList);
		roListView.setAdapter(roListAdapter);
	}
}
