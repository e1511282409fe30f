/*
 * Shows every photo of the current repair status as a two-column grid and opens a fullscreen
 * viewer for a tapped photo. Each onResume clears the container and adds one inflated row per pair
 * of photos from GlobalVariables.currRepairStatus.photos, so changes to that shared list appear
 * when the screen returns. getView fills the left cell from an even position and the right cell
 * from the next one, tagging each image with its list index. onClick reads that tag back and
 * passes it as the "position" extra to RepairPhotosFullscreenActivity.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.dao.PhotoDTO;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RepairStatusPhotosActivity extends BaseActivity implements View.OnClickListener {

	private Context currContext;
	private LinearLayout lytPhotos;
	private List<PhotoDTO> photosList;
	/**
	 * Becomes true once any photo URL being loaded had no image in AQuery's cache; nothing here
	 * resets it.
	 */
	private boolean showInternetError;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repair_status_photos);

		initHeader(this.getString(R.string.button_repair), null);
		mProcessingBtnClick = false;
		lytPhotos = (LinearLayout) findViewById(R.id.lytPhotos);

		currContext = this;
		
		GTDUtility.saveMetrics(this
				.getString(R.string.pm_repairhistoryload));
		
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rlBack);
		rlBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GTDUtility.saveMetrics(RepairStatusPhotosActivity.this
						.getString(R.string.pm_repairhistoryclosephoto));
				RepairStatusPhotosActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to this screen, so clearing first stops rows from being
		// added twice.
		lytPhotos.removeAllViews();
		if (GlobalVariables.currRepairStatus.photos != null && GlobalVariables.currRepairStatus.photos.size() > 0) {
			photosList = GlobalVariables.currRepairStatus.photos;
			// This is size/2 rounded up. For example, 5 photos give 5/2 + 5%2 = 2 + 1 = 3 rows,
			// starting at positions 0, 2 and 4.
			int rowCount = photosList.size() / 2 + (photosList.size() % 2);
			for (int i = 0; i < rowCount; i++) {
				lytPhotos.addView(getView(i * 2));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GTDUtility.saveMetrics(this
				.getString(R.string.pm_repairhistoryclosephoto));
		this.finish();
	}

	private View getView(int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated for each call with no parent, so rows are never reused.
		View convertView = inflater.inflate(R.layout.list_photos_row, null);

		ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
		AQuery aq1 = new AQuery(img1);
		String imgUrl = photosList.get(position).getUrl();
		if (aq1.getCachedImage(imgUrl) == null) {
			showInternetError = true;
		}
		ImageOptions options = new ImageOptions();
		// Each thumbnail targets half the screen width less 30, with a ratio of 0.75. For example,
		// a screenWidth of 1080 gives a target width of 510. Images go to both file and memory
		// cache.
		options.targetWidth = (GlobalVariables.screenWidth / 2) - 30;
		options.ratio = 0.75f;
		options.fileCache = true;
		options.memCache = true;
		aq1.image(imgUrl, options);
		img1.setOnClickListener(this);
		// The tag holds the list index that onClick turns into the fullscreen position.
		img1.setTag(position);

		TextView txtDate1 = (TextView) convertView.findViewById(R.id.txtDate1);
		// Same conversion as the right cell: swap "T" for a space, parse with seconds, reformat to
		// the default zone. A failure only leaves the date text unchanged.
		String uploadDate = photosList.get(position).getUploadTs();
		try {
			Date uploadTime = GTDUtility.getStringAsDateOfFormat(uploadDate.replace("T"," "), this.getString(R.string.repair_status_date_format_with_second));
			uploadDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(uploadTime,TimeZone.getDefault().getID(),this.getString(R.string.repair_status_date_format_with_am_pm));
			txtDate1.setText(uploadDate + "");
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

		TextView txtStatus1 = (TextView) convertView
				.findViewById(R.id.txtStatus1);
		String status = photosList.get(position).getRepairStatus();
		// A null status leaves the layout's text in place.
		if (status != null)
			txtStatus1.setText(status);

		ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
		TextView txtDate2 = (TextView) convertView.findViewById(R.id.txtDate2);
		int pos = position + 1;
		// The right cell is filled only when a following photo exists.
		if (pos < photosList.size()) {
			imgUrl = photosList.get(pos).getUrl();
			AQuery aq2 = new AQuery(img2);
			if (aq2.getCachedImage(imgUrl) == null) {
				showInternetError = true;
			}
			ImageOptions options1 = new ImageOptions();
			options1.targetWidth = (GlobalVariables.screenWidth / 2) - 30;
			options1.ratio = 0.75f;
			options1.fileCache = true;
			options1.memCache = true;
			aq2.image(imgUrl, options1);
			img2.setOnClickListener(this);
			img2.setTag(pos);

			
			uploadDate = photosList.get(pos).getUploadTs();
			try {
				Date uploadTime = GTDUtility.getStringAsDateOfFormat(uploadDate.replace("T"," "), this.getString(R.string.repair_status_date_format_with_second));
				uploadDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(uploadTime,TimeZone.getDefault().getID(),this.getString(R.string.repair_status_date_format_with_am_pm));
				txtDate2.setText(uploadDate + "");
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
			
			TextView txtStatus2 = (TextView) convertView.findViewById(R.id.txtStatus2);
			status = photosList.get(pos).getRepairStatus();
			if (status != null)
				txtStatus2.setText(status);

		}

		// With an odd count, the last row's pos equals the size. For example, with 5 photos the
		// last row starts at 4 and pos is 5. Its empty right cell is hidden with INVISIBLE, which
		// keeps its space in the layout.
		if (pos == photosList.size() && photosList.size() % 2 == 1) {
			convertView.findViewById(R.id.rl2).setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Only the two image views register this listener, and each has an Integer tag.
		if (v.getId() == R.id.img1 || v.getId() == R.id.img2) {
			
			GTDUtility.saveMetrics(this
					.getString(R.string.pm_repairhistoryphotoclick));
			
			Intent intent = new Intent(this, RepairPhotosFullscreenActivity.class);
			// The tag was stored as an Integer by setTag, so toString and Integer.valueOf recover
			// the list index.
			intent.putExtra("position", Integer.valueOf(v.getTag().toString()));
			startActivity(intent);
		}
	}

}
