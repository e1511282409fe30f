/*
 * Shows the current repair's photos full screen in a swipeable pager, starting at the index passed
 * in the "position" extra. Photos come from GlobalVariables.currRepairStatus.photos.
 * PhotoPagerAdapter builds each page on demand, loading the photo URL into a zoomable PhotoView or
 * showing a black square when there is no URL. The page listener, resetTexts and
 * onConfigurationChanged share currPosition, which picks the photo whose upload date and repair
 * status appear below the pager. Long-pressing a loaded photo asks for confirmation, then writes
 * its bitmap as a JPEG to the public DCIM folder.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import zalbero.zoom.photoview.PhotoView;
import zalbero.zoom.photoview.PhotoViewAttacher;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseFragmentActivity;
import com.solbedor.gtdsmaacoandroid.component.HackyViewPager;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class RepairPhotosFullscreenActivity extends BaseFragmentActivity implements PhotoViewAttacher.OnPhotoTapListener
{
	private int pageCount = 0;
	/**
	 * Index of the photo on screen. It stays -1 until onCreate reads the position extra, and
	 * refreshOrientation skips setCurrentItem while it is -1.
	 */
	private int currPosition = -1;
	public HackyViewPager viewPager;
	private PhotoPagerAdapter adapter;
	private ProgressBar pbImage; 
	private AlertDialog alertDialog;
	private Context currContext;
	/**
	 * Display width in pixels, used for both sides of the black placeholder bitmap on photos
	 * without a URL.
	 */
	private int width;
	private String photoShareFilename;
	private String photoShareDirectoryPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repair_photo_fullscreen);
		currContext = this;
		initViews();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			if (bundle.containsKey("position"))
			{
				currPosition = bundle.getInt("position");

				// The photo-load metric is recorded only when the repair has at least one photo;
				// the pager is set up either way.
				if (GlobalVariables.currRepairStatus.photos.size() > 0)
				{
					pageCount = GlobalVariables.currRepairStatus.photos.size();
					GTDUtility.saveMetrics(getString(R.string.pm_repairhistoryphotoload));
				}
				refreshOrientation(currPosition);
			}
		}
	}
	
	private void initViews()
	{
		initHeader(getString(R.string.repair_status_photo_view_photos),null);
		pbImage = (ProgressBar) findViewById(R.id.pbImage);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		width = mDisplay.getWidth();

	}
	
	
	private void refreshOrientation(int pos)
	{
		// Each call creates a new adapter, so every page is rebuilt from the current photo list.
		adapter = new PhotoPagerAdapter();
		viewPager.setAdapter(adapter);
		if(pos != -1)
			viewPager.setCurrentItem(pos);
		ViewPager.SimpleOnPageChangeListener  viewPagerListener =  new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				
				//Swipe Photos

				if (position < currPosition)
				{
					// A lower index than before is logged as a right swipe and a higher one as a
					// left swipe; selecting the same index again logs neither.
					GTDUtility.saveMetrics(getString(R.string.pm_repairhistoryphotoswiperight));
				}
				else if (position > currPosition)
				{
					GTDUtility.saveMetrics(getString(R.string.pm_repairhistoryphotoswipeleft));
				}
				// currPosition still held the previous page in the comparisons above; updating it
				// here makes resetTexts show the new photo's captions.
				currPosition = position;
				resetTexts();
				viewPager.setCurrentItem(position, true);
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				super.onPageScrollStateChanged(state);
				// The spinner shows only while the pager is at rest and hides while a page is
				// dragging or settling.
				if (state == ViewPager.SCROLL_STATE_IDLE)
					pbImage.setVisibility(View.VISIBLE);
				else
					pbImage.setVisibility(View.GONE);
			}

		};
		viewPager.setOnPageChangeListener(viewPagerListener);
		resetTexts();
	}
	
	private void resetTexts()
	{
		TextView txtUploadDate = (TextView) findViewById(R.id.txtUploadDate);
		TextView txtUploadStatus = (TextView) findViewById(R.id.txtUploadStatus);
		// Both captions come from the photo at currPosition, so currPosition must index an
		// existing photo whenever this runs.
		String uploadTs = GlobalVariables.currRepairStatus.photos.get(currPosition).getUploadTs();
		try
		{
			// The T in the stored timestamp is replaced by a space to match the seconds format.
			// The parsed time is then reformatted with AM/PM in the device's default time zone.
			Date uploadTime = GTDUtility.getStringAsDateOfFormat(uploadTs.replace("T", " "), getString(R.string.repair_status_date_format_with_second));
			String uploadDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(uploadTime, TimeZone.getDefault().getID(), getString(R.string.repair_status_date_format_with_am_pm));
			txtUploadDate.setText(""+uploadDate);
		}
		catch(Exception e)
		{
			// If parsing fails, the error is logged and the date text is cleared.
			Log.d("error", e.getMessage());
			txtUploadDate.setText("");
		}
		txtUploadStatus.setText(GlobalVariables.currRepairStatus.photos.get(currPosition).getRepairStatus());
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Selects the page at currPosition again after a configuration change reaches this
		// activity.
		viewPager.setCurrentItem(currPosition);
	}
	
	
	@Override
	public void onPhotoTap(View view, float x, float y){}
	
	class PhotoPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return GlobalVariables.currRepairStatus.photos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			 // Each page gets its own PhotoView, and the save handlers below capture it, so they
			 // always act on the page that was long-pressed.
			 final PhotoView photoView = new PhotoView(container.getContext());
			 
			 photoView.setOnLongClickListener( new View.OnLongClickListener()
			 {
				@Override
				public boolean onLongClick(View v)
				{			
					alertDialog = GTDUtility.showSimpleAlertWithListener(RepairPhotosFullscreenActivity.this, getString(
							  R.string.alert_button_save), getString(R.string.repair_status_photo_save_photos_message), getString(
							  R.string.alert_button_yes), getString(R.string.alert_button_no), new View.OnClickListener()
					  {
					
						@Override
						public void onClick(View v)
						{
							try
							{
								if(alertDialog!=null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
							 }
							catch (Exception e)
							{
								
							}
							// Saves the bitmap currently shown on this page, read at the moment
							// the user confirms; a photo still loading has none yet.
							BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
							if (drawable != null)
								saveFile(drawable.getBitmap());
							
						}
					}, new View.OnClickListener()
					  {
						
						@Override
						public void onClick(View v)
						{
							try
							{
								if(alertDialog!=null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
							 }
							catch (Exception e)
							{
							}
							
						}
					});
					// Returning false leaves the long press unconsumed after the dialog is shown.
					return false;
				} 
			});
			 // Long press stays off unless a URL is present, so placeholder pages cannot open the
			 // save dialog.
			 photoView.setLongClickable(false);
			 // Now just add PhotoView to ViewPager and return it
			 String photoUrl = GlobalVariables.currRepairStatus.photos.get(position).getUrl();
			 // Both a null URL and the literal text "null" are treated as having no photo.
			 if (photoUrl != null && !photoUrl.equals("null"))
			 {
				 // AQuery loads the URL into this PhotoView, so the image can arrive after the
				 // page is already shown.
				 AQuery aq = new AQuery(photoView);
				 aq.image(photoUrl);
				 photoView.setLongClickable(true);
				 photoView.setOnPhotoTapListener(RepairPhotosFullscreenActivity.this);
			 }
			 else
			 {
				 // The placeholder is a black width-by-width square, and the view is disabled.
				 Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
	             bitmap.eraseColor(Color.BLACK); 
	             photoView.setImageBitmap(bitmap);
	             photoView.setEnabled(false);
			 }
			
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Pages that leave the pager's retained range are removed from the container;
			// instantiateItem creates them again when needed.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the PhotoView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}
		
		private void saveFile(Bitmap bitmap) {
			
			// for the filename of the photo. So that any photo can be distinguished with its unique name
			Random rand = new Random();
			int filenameRandom = (Math.abs(rand.nextInt()));
			// The name joins the current awId, the current time in milliseconds and the first four
			// characters of a random number. For example, a random value of 873104 contributes
			// "8731".
			String  newPhotoFilename   = String.format("%s-%d-%s.jpg"
					, GlobalVariables.awId   // Unique RO  Number.
					, System.currentTimeMillis() // Milliseconds should simply be included for unique names.
					, Integer.toString(filenameRandom).substring(0, 4) ); // First four characters of the random integer only
			try
			{
				File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
				String photoDirectoryPath = folder.getAbsolutePath();
				File file = new File(photoDirectoryPath, newPhotoFilename);
				// The false argument opens the file for overwriting rather than appending.
				FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), false);
				// Quality 100 is the highest JPEG setting; the stream is flushed and closed before
				// the media scan starts.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				// The scan registers the new file with the media store so gallery apps can list
				// it; the callback only logs the path and URI.
				MediaScannerConnection.scanFile(RepairPhotosFullscreenActivity.this, new String[] { file.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener()
				{
					public void onScanCompleted(String path, Uri uri)
					{
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
				// The toast appears only when writing succeeded.
				Toast.makeText(RepairPhotosFullscreenActivity.this,"Photo saved to device.",Toast.LENGTH_SHORT).show();

			}
			catch (FileNotFoundException exception) {
				Toast.makeText(RepairPhotosFullscreenActivity.this,"Photo could not be saved.",Toast.LENGTH_SHORT).show();
			}
			catch (IOException e) {
				// An IOException while writing is only printed, and no toast is shown.
				e.printStackTrace();
			}
			
		}
	}
}
