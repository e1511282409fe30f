/*
 * Shows the current repair status as text, a matching illustration and a longer description. The
 * image and description come from parallel resource arrays at the position where the status string
 * appears. The right header button closes the screen.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

public class RepairStatusInfoActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repair_status_info);
		initHeader(null, getString(R.string.back_close));
		initViews();
	}

	public void finishActivity(View v){
		onBackPressed();
	}

	/**
	 * Reads GlobalVariables.currRepairStatus directly, so it must already be loaded when this
	 * screen opens.
	 */
	private void initViews(){
		findViewById(R.id.btnRight).setOnClickListener(this);		
		((TextView) findViewById(R.id.txtRepairStatus)).setText(GlobalVariables.currRepairStatus.getRepairStatus());
		ImageView imgStatus = (ImageView) findViewById(R.id.imgStatus);
		AQuery aq = new AQuery(imgStatus);
		ImageOptions options = new ImageOptions();
		aq.background(R.drawable.bg_status_image);
		options.round = 15;

		String statusDetail = "";
		String repairStatus = GlobalVariables.currRepairStatus.getRepairStatus();
		String[] arrStatus = getResources().getStringArray(R.array.aw_repair_status);

		int[] arrImg = new int[] {R.drawable.status_image1, R.drawable.status_image2,
				R.drawable.status_image3,
				R.drawable.status_image4, R.drawable.status_image5, R.drawable.status_image6,
				R.drawable.status_image7, R.drawable.status_image8, R.drawable.status_image9, R.drawable.status_image10
		};

		// aw_repair_status, aw_repair_status_text and arrImg share positions. For example, a
		// status at index 2 shows the third description and status_image3. With no match, the
		// description stays empty and the image keeps its layout default.
		for (int i = 0; i < arrStatus.length; i++) {
			if(arrStatus[i].equals(repairStatus)) {
				statusDetail = getResources().getStringArray(R.array.aw_repair_status_text)[i];
				imgStatus.setImageResource(arrImg[i]);
				break;
			}
		}

		((TextView) findViewById(R.id.txtStatusDetails)).setText(statusDetail);
	}

	@Override
	public void onClick(View v) {
		// Only the right header button is registered with this listener, so that is the only id
		// that closes the screen.
		if(v.getId() == R.id.btnRight)
			finishActivity(v);
	}

}
