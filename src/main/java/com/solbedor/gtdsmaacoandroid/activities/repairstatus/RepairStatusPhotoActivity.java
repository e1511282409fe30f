/*
 * Displays one repair photo full size and labels it with an upload date and a repair status.
 * onCreate sets the layout and header, calls initViews, and then records a load metric. initViews
 * takes the image from the intent extras. A remote URL is loaded through AQuery; otherwise an
 * index picks one of ten bundled drawables. setStatusText runs only when extras exist, and it
 * always reads the date and status from the first entry of the shared
 * GlobalVariables.currRepairStatus photo list.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import zalbero.zoom.photoview.PhotoView;
import zalbero.zoom.photoview.PhotoViewAttacher;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.Date;
import java.util.TimeZone;

public class RepairStatusPhotoActivity extends BaseActivity {

	/**
	 * Set only on the URL path; it stays null when a bundled drawable is shown.
	 */
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repair_status_photo);

		initHeader(this.getString(R.string.button_back),null);

		initViews();
		
		GTDUtility.saveMetrics(this.getString(R.string.pm_repairstatusphotoload));
	}

	/**
	 * Shows the photo given by URL or by built-in image index in the intent
	 * extras, then fills in the upload date and repair status.
	 */
	private void initViews() {
		PhotoView imgRepairPhoto = (PhotoView) findViewById(R.id.imgRepairPhoto);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// The URL key is checked first, so if both keys are present the index is ignored.
			if (extras.containsKey("imageUrl")) {

				AQuery aq = new AQuery(imgRepairPhoto);
				imageUrl = extras.getString("imageUrl");
				aq.image(imageUrl);

			} else if (extras.containsKey("imageIndex")) {
				AQuery aq = new AQuery(imgRepairPhoto);

				int index = extras.getInt("imageIndex");

				// Index 0 maps to status_image1 and index 9 to status_image10, so the passed index
				// must lie in 0..9.
				int images[] = {
						R.drawable.status_image1,
						R.drawable.status_image2,
						R.drawable.status_image3,
						R.drawable.status_image4,
						R.drawable.status_image5,
						R.drawable.status_image6,
						R.drawable.status_image7,
						R.drawable.status_image8,
						R.drawable.status_image9,
						R.drawable.status_image10
						};

				imgRepairPhoto.setImageResource(images[index]);
			}

			imgRepairPhoto.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				
				@Override
				public void onPhotoTap(View view, float x, float y) {
				}
			});

			setStatusText();

		}
	}
	
	
	private void setStatusText() {
		
		TextView txtUploadDate = (TextView) findViewById(R.id.txtUploadDate);
		TextView txtUploadStatus = (TextView) findViewById(R.id.txtUploadStatus);
		
		// The timestamp has a "T" between date and time. Replacing it with a space lets it parse
		// with the seconds-precision format resource. It is then reformatted into the device's
		// default time zone in the AM/PM format.
		String uploadDate = GlobalVariables.currRepairStatus.photos.get(0).getUploadTs();
		try {
			Date uploadTime = GTDUtility.getStringAsDateOfFormat(uploadDate.replace("T"," "), RepairStatusPhotoActivity.this.getString(R.string.repair_status_date_format_with_second));
			uploadDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(uploadTime,TimeZone.getDefault().getID(),RepairStatusPhotoActivity.this.getString(R.string.repair_status_date_format_with_am_pm));
			txtUploadDate.setText("" + uploadDate);
		} catch (Exception e) {
			// A parse failure leaves the date label with its layout text, and the status below is
			// still set.
			Log.d("error", e.getMessage());
		}
		txtUploadStatus.setText(GlobalVariables.currRepairStatus.photos.get(0).getRepairStatus());
		
	}

}
