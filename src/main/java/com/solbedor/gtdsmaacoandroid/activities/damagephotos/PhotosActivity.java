/*
 * Shows seven photo slots for a vehicle's damage. Each slot is filled from an image file in an
 * app-private folder, or from a placeholder drawable when that file is missing or empty. Tapping a
 * slot starts CaptureActivity for it, and when the camera screen returns any data, the next
 * onResume redraws every slot. Submitting sends the user to a repair-shop search when no preferred
 * shop is known. Otherwise it fetches that shop's holidays through a Parse cloud function and
 * opens the appointment request screen. isProcess and mProcessingBtnClick ignore repeated taps
 * until onResume or a dialog button clears them.
 */
package com.solbedor.gtdsmaacoandroid.activities.damagephotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.damageviewer.PluginActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RequestAppointmentActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class PhotosActivity.
 */
@SuppressLint("NewApi")
public class PhotosActivity extends BaseActivity {

	/**
	 * Makes the first onResume draw all slots even while clickingContinuous is still true.
	 */
	private boolean calledFirstTime = true;

	private static final String CLICK_CONTINUOUS = "clickingContinuous";
	private static final String PHOTO_INDEX = "photoIndex";
	/**
	 * Starts true and turns false once a capture returns data; while true, only the first onResume
	 * redraws. It is saved across recreation and passed to CaptureActivity.
	 */
	private boolean clickingContinuous;
	private int photoIndex;
	private AlertDialog alertDialog;
	/**
	 * The holiday query ends on the first day of the month MAX_MONTHS + 1 months ahead.
	 */
	private final static int MAX_MONTHS = 4;
	/**
	 * This is the highest slot index, not a count: refreshScreenOnBack loops 0..MAX_PHOTOS
	 * inclusive, which gives the seven slots that imgId holds.
	 */
	private static int MAX_PHOTOS = 6;
	
	private static int MAX_MASKS = 4;
    /**
     * Set when a camera screen is launched, so further taps are ignored until onActivityResult or
     * onResume clears it.
     */
    private boolean isProcess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calling finish() from onCreate skips onStart and onResume, so refreshScreenOnBack never
		// runs against a layout that was never set.
		if (PluginActivity.showingProgress) {
			finish();
		} else {
			setContentView(R.layout.photos_activity);

			findViewById(R.id.rlBack).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});

			// Restores the slot index and mode after recreation; a fresh start uses slot 0 and
			// continuous mode.
			if (savedInstanceState != null) {
				photoIndex = savedInstanceState.getInt(PHOTO_INDEX, 0);
				clickingContinuous = savedInstanceState.getBoolean(
						CLICK_CONTINUOUS, true);
			} else {
				clickingContinuous = true;
				photoIndex = 0;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mProcessingBtnClick = false;
		// Redraws on the first resume or after a capture returned data; otherwise the thumbnails
		// keep what they showed.
		if (calledFirstTime || !clickingContinuous) {
			refreshScreenOnBack();
			calledFirstTime = false;
		}
		isProcess = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(CLICK_CONTINUOUS, clickingContinuous);
		outState.putInt(PHOTO_INDEX, photoIndex);
	}


	/*
	 * Opens the camera screen for the photo slot given by the clicked view's tag.
     */	
	public void clickPhoto(View v) {
		// The slot's tag must be a numeric string. It becomes both the camera index extra and the
		// request code, so a tag of "4" starts CaptureActivity with request code 4.
		if(!isProcess) {
			String index = (String) v.getTag();
			Intent intent = new Intent(this, CaptureActivity.class);
			photoIndex = Integer.parseInt(index);
			intent.putExtra(getString(R.string.camera_index), photoIndex);
			intent.putExtra(CLICK_CONTINUOUS, clickingContinuous);
			startActivityForResult(intent, photoIndex);
			isProcess = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isProcess = false;
		// Any returned data, whatever the resultCode, ends continuous mode. onActivityResult runs
		// before onResume, so that following onResume redraws the slots.
		if (data != null) {
			clickingContinuous = false;
		}
	}

	private void refreshScreenOnBack() {
		for (int i = 0; i <= MAX_PHOTOS; i++) {
			setPhotoOnImage(i);
		}
	}

	/**
	 * Draws one logical slot into the matching visible ImageView, skipping views that are GONE.
	 */
	private void setPhotoOnImage(int index) {
		int actualIndex = index;
		File fileFolder = new File(getDir(getPackageName(), Context.MODE_PRIVATE).getAbsolutePath()
				+ "/" + getString(R.string.photos_store_loc));
		fileFolder.mkdirs();
		String[] fileNames = getResources().getStringArray(
				R.array.photo_names);
		// The file name is picked by the logical index, before the shift below changes index.
		File file = new File(fileFolder, fileNames[index]);
		int imgId[] = new int[] { R.id.imgLeftFront, R.id.imgLeftRear,
				R.id.imgRightRear, R.id.imgRightFront, R.id.imgDamageLeft,
				R.id.imgDamageCenter, R.id.imgDamageRight };
		// Skip over hidden image slots
		for (int i = 0; i < imgId.length; i++) {
			// Each GONE view at or before the current position pushes the index one further. For
			// example, with view 1 GONE, logical 0 stays 0 and logical 1 becomes 2, while logical
			// 6 becomes 7 and is dropped by the check below.
			if (findViewById(imgId[i]).getVisibility() == View.GONE) {
				if (index >= i) {
					index++;
				}
			}
		}
		// A logical slot past the last visible view has no view to draw into.
		if (index >= imgId.length)
			return;

		ImageView img = (ImageView) findViewById(imgId[index]);
		img.setAdjustViewBounds(true);

		// The first four slots are vehicle views, the rest damage photos
		if (actualIndex >= 0 && actualIndex <= 3) {
			img.setMaxWidth(144);
			img.setMaxHeight(100);
			img.setMinimumWidth(144);
			img.setMinimumHeight(100);
		} else {
			img.setMaxWidth(90);
			img.setMaxHeight(90);
			img.setMinimumWidth(90);
			img.setMinimumHeight(90);
		}
		// File.length() is 0 for a file that does not exist, so missing and empty files both get
		// the placeholder.
		if (file != null && file.length() > 0) {
			if (actualIndex >= 0 && actualIndex <= 3) {
				setImage(file, img, 144, 100);
			} else {
				setImage(file, img, 90, 90);
			}
			img.setPadding(0,0,0,0);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			int imgSrc[] = new int[] { R.drawable.left_front,
					R.drawable.left_rear, R.drawable.right_rear,
					R.drawable.right_front, R.drawable.damage_left,
					R.drawable.damage_center, R.drawable.damage_right };
			img.setImageResource(imgSrc[index]);
			img.setPadding(1, 1, 1, 1);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		}
		img.setBackgroundResource(R.drawable.thumbnails_bg);
	}

	/**
	 * Decodes the whole file into a bitmap and rotates it by its EXIF orientation. Any exception
	 * is printed and swallowed, leaving the view as it was.
	 */
	private void setImage(File file, ImageView imgUpload, int w, int h) {
		FileInputStream in = null;
		BufferedInputStream buf = null;

		try {
			in = new FileInputStream(file);
			buf = new BufferedInputStream(in);

			ExifInterface exif = new ExifInterface(file.getAbsolutePath());

			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int rotationInDegrees = exifToDegrees(rotation);

			Bitmap bMap = BitmapFactory.decodeStream(buf);
			// Any orientation value above 0 enters here, including values that exifToDegrees maps
			// to 0, which yields an unrotated copy.
			if (rotation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotationInDegrees);
				bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
						bMap.getHeight(), matrix, false);
			}

			imgUpload.setImageBitmap(bMap);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (buf != null) {
					buf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only the three pure rotations map to degrees; mirrored orientations and every other value
	 * give 0.
	 */
	private int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public void gotoPhotoSubmit(View view) {

		File fileFolder = new File(getDir(getPackageName(), Context.MODE_PRIVATE).getAbsolutePath()
				+ "/" + getString(R.string.photos_store_loc));
		fileFolder.mkdirs();
		getResources().getStringArray(
				R.array.photo_names);
		
		// Blocks double taps. The flag is cleared by either dialog button or by onResume, but not
		// on the direct routing path below.
		if (!mProcessingBtnClick) {
			mProcessingBtnClick = true;
			File[] fileList = fileFolder.listFiles();

			// An empty photo folder asks whether to continue without photos. The Yes button then
			// follows the same shop routing as the non-empty branch.
			if (fileList.length == 0) {
				alertDialog = GTDUtility.showSimpleAlertWithListener(this, null,
						getString(R.string.photos_no_photos_message),
						getString(R.string.alert_button_yes),
						getString(R.string.alert_button_no),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								mProcessingBtnClick = false;
								
								GlobalVariables.getPreferredShop(PhotosActivity.this);	
								if (GlobalVariables.preferredShop == null) {
									SharedPrefUtil.putValues(PhotosActivity.this,
											"shopSearch", false);
									Intent intent = new Intent(
											PhotosActivity.this,
											RepairShopsActivity.class);
									startActivity(intent);
								} else {
									gotoScheduleAppointment();
								}
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mProcessingBtnClick = false;
								alertDialog.dismiss();
							}
						});
			} else {
				// With no preferred shop after loading, the user goes to the repair-shop search
				// with "shopSearch" stored as false; otherwise the appointment flow starts.
				GlobalVariables.getPreferredShop(PhotosActivity.this);
				if (GlobalVariables.preferredShop == null) {
					SharedPrefUtil
							.putValues(PhotosActivity.this, "shopSearch", false);
					Intent intent = new Intent(PhotosActivity.this,
							RepairShopsActivity.class);
					startActivity(intent);
				} else {
					gotoScheduleAppointment();
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void gotoScheduleAppointment() {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));
		} else {
			showProgress(this,
					getString(R.string.shops_loading_shop_holidays_alert));

			// The range runs from the first of this month to the first of the month five months
			// on. For example, mid-March gives March 1 to August 1; adding months before setting
			// day 1 keeps a 31st from spilling into the next month.
			Calendar initialCalendar = Calendar.getInstance();

			Calendar currentDate = Calendar.getInstance();
			initialCalendar.set(Calendar.DATE, 1);
			currentDate.add(Calendar.MONTH, MAX_MONTHS + 1);

			currentDate.set(Calendar.DATE, 1);
			Date fromDate = null, toDate = null;

			fromDate = initialCalendar.getTime();
			toDate = currentDate.getTime();

			String strFromDate = "";
			String strToDate = "";

			// If formatting throws, the empty strings are sent as the range.
			try {
				strFromDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(
						fromDate, null,
						getString(R.string.appointment_holiday_format));
				strToDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(
						toDate, null,
						getString(R.string.appointment_holiday_format));
			} catch (Exception e) {
				Log.d("Maaco",
						"Error in Parsing date " + e.getMessage());
			}

			Map<String, Object> params = new HashMap<String, Object>();

			params.put(getString(R.string.shops_from_date), strFromDate);
			params.put(getString(R.string.shops_to_date), strToDate);

			params.put(getString(R.string.shop_id),
					GlobalVariables.preferredShop.getObjectIDStr());

			// The preferred shop becomes the current shop before the request, so
			// RequestAppointmentActivity sees it.
			GlobalVariables.currentShop = GlobalVariables.preferredShop;

			ParseCloud.callFunctionInBackground("getShopHolidayList", params,
					new FunctionCallback<List<ParseObject>>() {

						@Override
						public void done(List<ParseObject> result,
								ParseException e) {
							// An error and an empty result both leave the list empty. The
							// appointment screen still opens, just without the holidaysList extra.
							List<HolidayDTO> holidaysList = new ArrayList<HolidayDTO>();
							if (e == null) {
								if (result != null && result.size() > 0) {
									for (int i = 0; i < result.size(); i++) {
										HolidayDTO holidayDto = new HolidayDTO();
										ParseObject obj = result.get(i);
										holidayDto
												.setOccasion(obj.getString(getString(R.string.shops_occasion_value)));
										holidayDto
												.setDate(obj.getString(getString(R.string.shops_date_value)));
										holidaysList.add(holidayDto);
									}
								}
							}
							// The progress dialog is hidden and the metric saved on every outcome
							// of the call.
							hideProgress();
							GTDUtility
									.saveMetrics(getString(R.string.pm_requestappointmentbuttonclicked));
							Intent intent = new Intent(PhotosActivity.this,
									RequestAppointmentActivity.class);
							if (holidaysList.size() > 0) {
								intent.putExtra("holidaysList",
										(Serializable) holidaysList);
							}
							startActivity(intent);
						}
					});
		}
	}
}
