/*
 * Shows the status of one repair order. On create it starts a background task that clears the
 * shared GlobalVariables.currRepairStatus and reloads it through the web-service helper; when the
 * task finishes, the activity either shows an error alert or reveals the status layout and fills
 * it from that shared object. Shop and insurer buttons open call-confirmation dialogs or email
 * choosers, and the mProcessingBtnClick flag (not declared in this class) blocks repeated taps
 * until a cancel or onResume clears it. The static currSelection records which dialog is open, so
 * the dialog click handler knows whether to acknowledge a comment or place a call. A custom repair
 * message is shown automatically only once per installation, tracked through Parse objects.
 */
package com.solbedor.gtdsmaacoandroid.activities.repairstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.dao.RepairStatus;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.solbedor.gtdsmaacoandroid.webutils.AWWebServiceUtility;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RepairStatusActivity extends BaseActivity implements DialogInterface.OnClickListener, IAsyncTask{

	/**
	 * Task id passed to AsynchronousTask. Each IAsyncTask callback checks it before acting.
	 */
	public static final int TASK_GET_RO_DETAILS = 1;
	private int[] arrImg;
	private ImageView imgStatus;
	/**
	 * Position of the current status string within the aw_repair_status array, or -1 when no entry
	 * matches. Recomputed on each call to setRepairStatusDetails.
	 */
	private int imageIndex;
	private String insurerPhone, insurerEmail;
	private boolean showImage = true;
	/**
	 * Static dialog selector. It is -1 when nothing is pending, otherwise INFO, SHOP or INSURER.
	 * It is set just before a dialog opens and reset to -1 once a call is started or a comment is
	 * acknowledged.
	 */
	private static int currSelection = -1;
	private static final int INFO = 0, SHOP = 1, INSURER = 2;
	private AlertDialog alertDialog;
	/**
	 * Written on the background thread from the helper's return value and read by onPostExecute on
	 * the UI thread. A true value means the details could not be loaded.
	 */
	private boolean isErrorInRODetail = false;
	/**
	 * Static reference to the latest instance. The background fetch and the preference reads use
	 * it as their Context.
	 */
	private static Context currContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repair_status);
		// Assigned before initViews, because initViews reads the insurer contact values through
		// currContext.
		currContext = this;
		arrImg = new int[] {R.drawable.status_image1, R.drawable.status_image2,
				R.drawable.status_image3,
				R.drawable.status_image4, R.drawable.status_image5, R.drawable.status_image6,
				R.drawable.status_image7, R.drawable.status_image8, R.drawable.status_image9, R.drawable.status_image10
		};

		initViews();

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// load the repair order details in the background
		new AsynchronousTask(this, TASK_GET_RO_DETAILS, true).execute();

	}

	/**
	 * Sets the "isBack" extra and FLAG_ACTIVITY_CLEAR_TOP. If FindROActivity is already in the
	 * task, the activities above it, including this one, are closed instead of a second copy being
	 * stacked.
	 */
	private void gotoFindRO(){
		Intent intent = new Intent(this, FindROActivity.class);
		intent.putExtra("isBack", "isFromWelcome");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Releases the tap guard that was left set when a call, history or photo screen was
		// started, so the buttons respond again after returning here.
		mProcessingBtnClick = false;

		// Only restores the first photo from the image cache when the view lost its drawable. No
		// network fetch happens here. The status is read once, as a background task may null it.
		RepairStatus currRepairStatus = GlobalVariables.currRepairStatus;
		if(currRepairStatus!= null && currRepairStatus.photos.size()> 0
				&& imgStatus.getDrawable() == null){
			String imgUrl = currRepairStatus.photos.get(0).getUrl();
			AQuery aq= new AQuery(imgStatus);
			// If the image is not in the cache, nothing is drawn and the view stays empty until
			// setRepairStatusDetails runs again.
			if(aq.getCachedImage(imgUrl)!= null)
				aq.image(aq.getCachedImage(imgUrl));

		}
	}

	/**
	 * Keeps the status layout hidden until onPostExecute has data. The insurer buttons are then
	 * wired in one of four ways. With neither value saved, both buttons are hidden. With both,
	 * each button does its own action. With a phone only, the call button is hidden and the email
	 * button takes the phone icon and dials. With an email only, the call button is hidden and the
	 * email button sends mail.
	 */
	private void initViews() {
		findViewById(R.id.lRepairStatus).setVisibility(View.GONE);
		TextView txtInsurerName = (TextView) findViewById(R.id.txtInsurerName);
		txtInsurerName.setText(Html.fromHtml("<html><b>Northwind Auto</b><br>Customer Support</html>"));
		imgStatus = (ImageView) findViewById(R.id.imgStatus);
		GTDUtility.saveMetrics(getString(R.string.pm_repairstatusscreenload));
		insurerPhone = SharedPrefUtil.getStringValue(currContext, "insurerPhone");
		insurerEmail = SharedPrefUtil.getStringValue(currContext, "insurerEmail");
		ImageView btnCallInsurer = (ImageView) findViewById(R.id.btnCallInsurer);
		ImageView btnEmailInsurer = (ImageView) findViewById(R.id.btnEmailInsurer);
		if(insurerPhone == null && insurerEmail == null){
			btnCallInsurer.setVisibility(View.INVISIBLE);
			btnEmailInsurer.setVisibility(View.INVISIBLE);
		}else if(insurerPhone != null && insurerEmail != null){
			btnCallInsurer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callInsurer(v);
				}
			});
			btnEmailInsurer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmailToInsurer(v);
				}
			});
		} else if (insurerEmail == null){
			btnCallInsurer.setVisibility(View.INVISIBLE);
			btnEmailInsurer.setImageResource(R.drawable.phone_icon_white);
			btnEmailInsurer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callInsurer(v);
				}
			});
		} else if (insurerPhone == null){
			btnCallInsurer.setVisibility(View.INVISIBLE);
			btnEmailInsurer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmailToInsurer(v);
				}
			});
		}
	}


	@Override
	public void onBackPressed() {
		// An activity started with the "isBack" extra goes back to the find screen. Otherwise it
		// returns RESULT_OK to whoever started it.
		if(getIntent().hasExtra("isBack"))
			gotoFindRO();
		else{
			setResult(RESULT_OK);
			finish();
		}


	}

	/**
	 * Precondition: GlobalVariables.currRepairStatus and its shop are non-null. onPostExecute
	 * checks both before calling this method.
	 */
	private void setRepairStatusDetails() {

		final TextView txtShopName = (TextView) findViewById(R.id.txtShopName);
		txtShopName.setText(GlobalVariables.currRepairStatus.getShop().getName());
		ViewTreeObserver vto = txtShopName.getViewTreeObserver();
		// truncate the shop name to a single line with an ellipsis
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
			@SuppressWarnings("deprecation")
			@Override  
			public void onGlobalLayout() { 
				ViewTreeObserver obs = txtShopName.getViewTreeObserver();  
				// The listener removes itself first, because the setText below triggers another
				// layout pass. Without the removal, that pass would truncate the name again.
				obs.removeGlobalOnLayoutListener(this);  
				if(txtShopName.getLineCount() > 1) {
					int lineEndIndex = txtShopName.getLayout().getLineEnd(0);  
					String text = txtShopName.getText().subSequence(0, lineEndIndex - 4) + "...";  
					txtShopName.setText(text);
				} 
			}  
		});

		TextView txtShopAddress = (TextView) findViewById(R.id.txtShopAddress);
		txtShopAddress.setText(GlobalVariables.currRepairStatus.getShop().getFullAddress());

		// A contact button is hidden when the shop value it would use is null.
		if(GlobalVariables.currRepairStatus.getShop().getPhone()== null)
			findViewById(R.id.btnCallShop).setVisibility(View.INVISIBLE);

		if(GlobalVariables.currRepairStatus.getShop().getEmail()== null)
			findViewById(R.id.btnEmailShop).setVisibility(View.INVISIBLE);

		AQuery aq = new AQuery(imgStatus);

		String[] arrStatus = getResources().getStringArray(R.array.aw_repair_status);
		imageIndex = -1;

		// Linear search that stops at the first equal entry. If no entry matches, imageIndex stays
		// -1.
		for (int i = 0; i < arrStatus.length; i++)
			if(arrStatus[i].equals(GlobalVariables.currRepairStatus.repairStatus)) {
				imageIndex = i;
				break;
			}

		// With no photos, the history button is hidden and a placeholder is shown. Removing the
		// click listener keeps viewStatusImage from being reached, since that method reads the
		// first photo.
		if(GlobalVariables.currRepairStatus.getPhotos().size() == 0){
			findViewById(R.id.btnViewHistory).setVisibility(View.GONE);
			imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.no_photos_available));
			imgStatus.setOnClickListener(null);
		}else
			aq.image(GlobalVariables.currRepairStatus.getPhotos().get(0).getUrl());
		TextView txtRepairStatus = (TextView) findViewById(R.id.txtRepairStatus);
		txtRepairStatus.setText(GlobalVariables.currRepairStatus.getRepairStatus());
		// The date is expected in a form like "<date>T<time>". The part before "T" is parsed with
		// the simple format and reformatted in the device time zone. If parsing throws, including
		// when there is no "T" and substring fails, the raw string is shown unchanged.
		if(GlobalVariables.currRepairStatus.getProjectedDeliveryDate()!= null){
			String date = GlobalVariables.currRepairStatus.getProjectedDeliveryDate();
			try {
				Date projDate = GTDUtility.getStringAsDateOfFormat(date.substring(0, date.indexOf("T")),
						getString(R.string.repair_status_date_format_simple));
				date = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(projDate, 
						TimeZone.getDefault().getID(), getString(R.string.repair_status_month_date_format));
			} catch (Exception e) {
				Log.d("error", e.getMessage());
			}
			date.split(" ");
			txtRepairStatus = (TextView) findViewById(R.id.txtDeliveryDate);
			txtRepairStatus.setText(date);

		}else{
			txtRepairStatus = (TextView) findViewById(R.id.txtDeliveryDate);
			txtRepairStatus.setText("-");
		}

		// The chat button appears only for a non-empty custom message. Its width is set to the
		// chat icon's bitmap height plus 5 pixels.
		if(GlobalVariables.currRepairStatus.getCustomRepairMessage() != null && !GlobalVariables.currRepairStatus.getCustomRepairMessage().equals("")) {
			BitmapDrawable bd=(BitmapDrawable) this.getResources().getDrawable(R.drawable.ic_action_chat);
			int height=bd.getBitmap().getHeight();
			int width = bd.getBitmap().getWidth();
			Button btnRight = (Button) findViewById(R.id.btnRight);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnRight.getLayoutParams();
			layoutParams.width = height + 5;
			btnRight.setLayoutParams(layoutParams);
			btnRight.requestLayout();
			btnRight.setBackgroundResource(R.drawable.ic_action_chat);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewRepairMessage(v);
				}
			});
			// show the comment automatically only if this installation has not seen it yet
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(getString(R.string.pf_zalbero_comment_class));
			query.whereEqualTo(getString(R.string.pf_zalbero_comment_key), GlobalVariables.currRepairStatus.getCustomRepairMessage());
			query.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> comments, ParseException e) {
					// Auto-show stays on unless the query returns at least one match. A failed
					// query, with comments null, also leads to the message being shown.
					boolean autoLoad = true;
					if (comments != null && comments.size() > 0)
						autoLoad = false;
					if (autoLoad) {
						// Saves a marker object for this message and installation, so the query
						// above finds a match next time and the message is not auto-shown again.
						ParseObject autoComment = new ParseObject(getString(R.string.pf_zalbero_comment_class));
						autoComment.put(getString(R.string.pf_zalbero_comment_key), GlobalVariables.currRepairStatus.getCustomRepairMessage());
						autoComment.put(getString(R.string.pf_installation_id_key),ParseInstallation.getCurrentInstallation());
						autoComment.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								Log.d("Comments", "Check");
							}
						});
						GTDUtility.saveMetrics(getString(R.string.pm_commentsmessageautoload));
						// Sets INFO, the value that onClick(DialogInterface, int) handles as a
						// comment acknowledgement.
						currSelection = INFO;
						GTDUtility.showSimpleAlert(RepairStatusActivity.this, 
								getString(R.string.repair_status_comment_alert_title),
								GlobalVariables.currRepairStatus.getCustomRepairMessage(),
								getString(R.string.alert_button_ok));
					}
				}
			});
		}
	}

	public void viewRepairStatus (View v){
		Intent intent = new Intent(this, RepairStatusInfoActivity.class);
		startActivity(intent);
	}

	public void viewRepairHistory (View v){
		// Sets the guard before starting the history screen so a second tap cannot start it twice.
		// onResume clears the guard.
		if(!mProcessingBtnClick){
			GTDUtility.saveMetrics(getString(R.string.pm_repairhistoryclickview));
			mProcessingBtnClick = true;
			Intent intent = new Intent(currContext, RepairStatusPhotosActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Shows the shop number with Call and Cancel buttons. Call closes the dialog and leaves the
	 * guard set until onResume, then dials with ACTION_CALL. Cancel closes the dialog and clears
	 * the guard.
	 */
	public void callShop (View v){
		if(!mProcessingBtnClick){
			currSelection = SHOP;
			GTDUtility.saveMetrics(getString(R.string.pm_shopphoneclick));
			alertDialog = GTDUtility.showSimpleAlertWithListener(this, 
					null, GlobalVariables.currRepairStatus.getShop().getPhone(),
					getString(R.string.repair_status_call),
					getString(R.string.button_cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								if(alertDialog != null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
							}catch (Exception e) {}
							// The guard stays true while the dialer is in front. This blocks
							// repeat taps until the activity resumes.
							mProcessingBtnClick = true;
							Intent intent = new Intent(Intent.ACTION_CALL);
							GTDUtility.saveMetrics(getString(R.string.pm_shopcallconfirmed));
							intent.setData(Uri.parse(getString(R.string.repair_status_tel) + GlobalVariables.currRepairStatus.getShop().getPhone()));
							// Cleared before startActivity so a later dialog does not inherit the
							// SHOP selection.
							currSelection = -1;
							startActivity(intent);							
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								if(alertDialog != null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
								mProcessingBtnClick = false;
							}catch (Exception e) {}
						}
					});
		}
	}

	/**
	 * Not guarded by mProcessingBtnClick. A fast double tap can open the chooser twice.
	 */
	public void sendEmailToShop (View v){
		GTDUtility.saveMetrics(getString(R.string.pm_shopemailclick));
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType(getString(R.string.repair_status_type));		
		// EXTRA_EMAIL takes an array of recipients. Here it is the single shop address.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{GlobalVariables.currRepairStatus.getShop().getEmail()});
		startActivity(Intent.createChooser(intent, getString(R.string.repair_status_send_email)));
	}

	/**
	 * Same confirm-then-dial pattern as callShop, but it dials the insurer phone read from
	 * preferences in initViews.
	 */
	public void callInsurer (View v){
		if(!mProcessingBtnClick){
			currSelection = INSURER;
			GTDUtility.saveMetrics(getString(R.string.pm_insurerphoneclick));
			alertDialog = GTDUtility.showSimpleAlertWithListener(this, 
					null, 
					insurerPhone,
					getString(R.string.repair_status_call),
					getString(R.string.button_cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								if(alertDialog != null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
							}catch (Exception e) {}
							mProcessingBtnClick = true;
							Intent intent = new Intent(Intent.ACTION_CALL);
							GTDUtility.saveMetrics(getString(R.string.pm_insurercallconfirmed));
							intent.setData(Uri.parse(getString(R.string.repair_status_tel) + insurerPhone));
							currSelection = -1;
							startActivity(intent);							
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								if(alertDialog != null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
								mProcessingBtnClick = false;
							}catch (Exception e) {}
						}
					});
		}
	}

	public void sendEmailToInsurer (View v){
		GTDUtility.saveMetrics(getString(R.string.pm_insureremailclick));
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType(getString(R.string.repair_status_type));		
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{insurerEmail});
		startActivity(Intent.createChooser(intent, getString(R.string.repair_status_send_email)));
	}

	/**
	 * The guard is set before the dialog opens and released right after the show call returns. It
	 * blocks re-entry only while the dialog is being built, not while it is on screen.
	 */
	public void viewRepairMessage (View v){
		if(!mProcessingBtnClick){
			mProcessingBtnClick = true;
			GTDUtility.saveMetrics(getString(R.string.pm_commentsbuttonclicked));
			currSelection = INFO;
			GTDUtility.saveMetrics(getString(R.string.pm_commentspopupload));
			alertDialog = GTDUtility.showSimpleAlertWithListener(this, 
					getString(R.string.repair_status_comment_alert_title),
					GlobalVariables.currRepairStatus.getCustomRepairMessage(),
					getString(R.string.alert_button_ok),
					null, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GTDUtility.saveMetrics(getString(R.string.pm_commentsmessageokclicked));
							try{
								if(alertDialog != null && alertDialog.isShowing()){
									alertDialog.cancel();
								}
							}catch (Exception e) {}
						}
					}, null);

			mProcessingBtnClick= false;
		}
	}

	/**
	 * Opens the full photo screen for the first photo. When that image is neither cached nor
	 * reachable over the network, it shows a no-network alert instead.
	 */
	public void viewStatusImage(View v){
		if(showImage){

			AQuery aquery = new AQuery(v);

			String imgUrl = GlobalVariables.currRepairStatus.getPhotos().get(0).getUrl();

			if(aquery.getCachedImage(imgUrl) == null && !GTDUtility.isNetworkAvailable(this))
				GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message), getString(R.string.alert_button_close));
			else{
				GTDUtility.saveMetrics(getString(R.string.pm_repairstatusphotoclicked));
				Intent intent = new Intent(this, RepairStatusPhotoActivity.class);
				// The photo URL goes to the next screen when photos exist. Otherwise the status
				// index is passed.
				if(GlobalVariables.currRepairStatus.getPhotos().size()> 0)
					intent.putExtra("imageUrl", imgUrl);
				else
					intent.putExtra("imageIndex", imageIndex);
				startActivity(intent);
			}
		}
	}

	/**
	 * Handles dialogs that use this activity as their listener. The outcome depends on
	 * currSelection: the comment is acknowledged, a call is placed, or the dialog just closes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(currSelection == INFO){
			GTDUtility.saveMetrics(getString(R.string.pm_commentsmessageokclicked));
			currSelection = -1;
			dialog.dismiss();
		}else if(currSelection == SHOP || currSelection == INSURER){
			Intent intent = new Intent(Intent.ACTION_CALL);
			if(currSelection == SHOP){
				GTDUtility.saveMetrics(getString(R.string.pm_shopcallconfirmed));
				intent.setData(Uri.parse(getString(R.string.repair_status_tel) + GlobalVariables.currRepairStatus.getShop().getPhone()));
			}else if(currSelection == INSURER){
				GTDUtility.saveMetrics(getString(R.string.pm_insurercallconfirmed));
				intent.setData(Uri.parse(getString(R.string.repair_status_tel) + insurerPhone));
			}
			// Reset before the dialer starts, so the next dialog starts from "no selection".
			currSelection = -1;
			startActivity(intent);
		}else{
			dialog.dismiss();
		}

	}

	@Override
	public void onPreExecute(Integer taskId) {
		// Clears any error left by an earlier run before the new fetch begins.
		if(taskId == TASK_GET_RO_DETAILS)
			isErrorInRODetail = false;


	}

	@Override
	public void doInBackground(Integer taskId) throws Exception {
		if(taskId == TASK_GET_RO_DETAILS){
			// Cleared before the fetch so that stale data is not displayed if the fetch leaves it
			// unset. onPostExecute and onResume both check it for null.
			GlobalVariables.currRepairStatus = null;
			isErrorInRODetail = AWWebServiceUtility.getRODetails(currContext);
		}

	}

	@Override
	public void onProgressUpdate(Integer taskId) {		
	}

	@Override
	public void onPostExecute(Integer taskId) {
		if(taskId  == TASK_GET_RO_DETAILS){			
			if(isErrorInRODetail)
				GTDUtility.showSimpleAlert(this, 
						getString(R.string.error), 
						getString(R.string.repair_status_error_in_getting_ro), 
						getString(R.string.alert_button_close));				
			else if(GlobalVariables.currRepairStatus!= null && GlobalVariables.currRepairStatus.getShop()!= null){
				findViewById(R.id.lRepairStatus).setVisibility(View.VISIBLE);
				setRepairStatusDetails();
			}
		}
	}

	/**
	 * Returns the English ordinal suffix for a day of the month. 1, 21 and 31 give "st"; 2 and 22
	 * give "nd"; 3 and 23 give "rd"; every other value, including 11, 12 and 13, gives "th".
	 */
	private String formatDateWithDayNumberSuffix(int date) {
		switch(date)
		{
		case 1:
		case 21:
		case 31:
			return("st");
		case 2:
		case 22:
			return("nd");
		case 3:
		case 23:
			return("rd");
		default:
			return("th");
		}
	}

	@Override
	public void onException(Exception e, Integer taskId) {		
	}

	@Override
	public String getMsg(Integer taskId) {
		String msg = "";
		// Progress text for the loading task. Other task ids get an empty string.
		if(taskId == TASK_GET_RO_DETAILS){
			msg = currContext.getString(R.string.repair_loading_repair_status_details);
		}		
		return msg;
	}	

	@Override
	public void onPostExecute_NextTask(Integer taskId) {		
	}
}
