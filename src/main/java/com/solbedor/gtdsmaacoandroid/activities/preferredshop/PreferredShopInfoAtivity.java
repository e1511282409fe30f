/*
 * Shows the details of GlobalVariables.currentShop: photo, name, address, distance, review count,
 * phone and a map. It also offers actions to call the shop, get directions, forget the preferred
 * shop, and request or view an appointment. onResume swaps in any stored preferred shop and
 * rebuilds every view through initViews, and onSaveInstanceState and onCreate carry currentShop
 * across recreation. Button visibility is decided in a fixed order: existing appointment date,
 * then the "isFrom" extra, then the "workFlow" preference. forgetShop and requestAppointment call
 * Parse in the background, keeping a progress dialog up until their callbacks finish.
 */
package com.solbedor.gtdsmaacoandroid.activities.preferredshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseFragmentActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.AppointmentDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopDetailsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RepairShopsActivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RequestAppointmentActivity;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.component.SwipeGestureFilter;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All details of a shop selected by the user is displayed in this activity
 */
public class PreferredShopInfoAtivity extends BaseFragmentActivity implements
			 SwipeGestureFilter.SimpleGestureListener {
			
	/**
	 * Holds the latest dialog opened by callOnShopDetails or forgetShopClicked, so each dialog
	 * button listener can cancel it through this field.
	 */
	private AlertDialog alertDialog;
	private boolean firstTime = true;
	/**
	 * Package and activity class used to aim the directions intent at the maps app before falling
	 * back to any handler.
	 */
	private static final String MAP_CONTEXT_NAME = "com.google.android.apps.maps";
	private static final String MAP_CLASS_NAME = "com.google.android.maps.MapsActivity";
	private static final String MODE_PARAM = "&mode=driving";
	/**
	 * directionsOnShopDetails builds MAP_URL + lat + "," + lon + MODE_PARAM; for example, lat 40.5
	 * and lon -74.2 give "...daddr=40.5,-74.2&mode=driving".
	 */
	private static final String MAP_URL = "http://maps.google.com/maps?daddr=";
	/**
	 * The holiday query covers the first of this month up to the first of the month MAX_MONTHS + 1
	 * ahead.
	 */
	private static final int MAX_MONTHS = 4;
	/**
	 * Cleared when the screen is opened from RequestAppointmentActivity.
	 */
	private boolean isForgetShopVisible = true;
	private SwipeGestureFilter detector;
	/**
	 * Request code that onActivityResult matches to recognise the return from
	 * AppointmentDetailsActivity.
	 */
	private static final int VIEW_APPT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferred_shop_info_activity);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
        });
        // Views are not filled here; onResume does that. Restoring currentShop first gives
        // initViews a shop after the activity is recreated.
        if(savedInstanceState != null && savedInstanceState.containsKey("currShop")){
        	Log.d("RepairApp", "currShop is fetched.");
        	GlobalVariables.currentShop = (Shop)savedInstanceState.getSerializable("currShop");
        }
	}

	private void initViews() {
		// When opened from the request-appointment screen, the search icon is hidden and gets no
		// click listener.
		if(getIntent() != null && RequestAppointmentActivity.class.getName().equals(getIntent().getStringExtra("isFrom"))){
			findViewById(R.id.imgSearch).setVisibility(View.GONE);
		}else {
			// The "shopSearch" flag is set by the click below, so once tapped, the icon stays
			// hidden on later visits.
			if(SharedPrefUtil.getBooleanValue(this, "shopSearch")){
				findViewById(R.id.imgSearch).setVisibility(View.GONE);
			}else{
				findViewById(R.id.imgSearch).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.imgSearch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is stored before the appointment check, so the icon hides next time
					// even when the search is refused.
					SharedPrefUtil.putValues(PreferredShopInfoAtivity.this, "shopSearch", true);
					// Searching for another shop is blocked while an appointment date exists; the
					// user must cancel it first.
					if(GlobalVariables.getExistingAppointmentDate(PreferredShopInfoAtivity.this) != null){
						GTDUtility.showSimpleAlert(PreferredShopInfoAtivity.this,
								null,
								getString(R.string.alert_title_cancel_appt_to_search), 
								getString(R.string.alert_close));
					}else {
						SharedPrefUtil.putValues(PreferredShopInfoAtivity.this, "appointmentExists", false);
						// FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing
						// RepairShopsActivity instead of stacking a new copy.
						Intent repairShopsIntent = new Intent(PreferredShopInfoAtivity.this, RepairShopsActivity.class );
						repairShopsIntent.putExtra("isFrom", "isFromWelcome");
						repairShopsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(repairShopsIntent);
					}
				}
			});
		}
		
		TextView shopName 		= (TextView) findViewById(R.id.txtShopName);
		TextView shopAddress1 	= (TextView) findViewById(R.id.txtShopAddressLine1);
		TextView shopAddress2 	= (TextView) findViewById(R.id.txtShopAddressLine2);
		TextView shopDistance 	= (TextView) findViewById(R.id.txtShopDistance);
		TextView yelpReviewDetails = (TextView) findViewById(R.id.txtYelpReview);
		AQuery shopImageView = new AQuery(findViewById(R.id.imgShop));
		// Dereferenced without a null check, so currentShop must already be set by the caller,
		// onCreate or onResume.
		final Shop shop = GlobalVariables.currentShop;

		// A null or empty photo URL falls back to the bundled default image.
		if(shop.getPhotoURL() != null && !shop.getPhotoURL().isEmpty()) {
			shopImageView.image(shop.getPhotoURL());
		} else {
			shopImageView.image(R.drawable.shop_default);
		}

		shopName.setText(shop.getName());
		
		// -1 marks an unknown distance
		if(shop.getDistance() != -1.0) {
			// Distance is shown with one decimal: 3.456 becomes "3.5 mi". For -1, the layout's
			// default text stays.
			shopDistance.setText(String.format("%.1f mi", shop.getDistance()));
		}

		shopAddress1.setText(shop.getFullAddress());

		// The full address goes into the first line, so the second line is always hidden.
		shopAddress2.setVisibility(View.GONE);

		//Setting Yelp Review Details
		if(GlobalVariables.showYelp){
			findViewById(R.id.llShopYelpDetails).setVisibility(View.VISIBLE);
			Double numOfReviews = shop.getReviewCount();
			// A null count shows "0 Reviews". Exactly 1.0 gives "1 Review", and 12.0 gives "12
			// Reviews".
			if(numOfReviews == null){
				yelpReviewDetails.setText("0 Reviews");
			}else{
				if(numOfReviews == 1) {
					yelpReviewDetails.setText(String.format("%d Review", numOfReviews.intValue()));
				}else{
					yelpReviewDetails.setText(String.format("%d Reviews", numOfReviews.intValue()));
				}
			}
			// The tap handler is attached only when a mobile URL exists. It opens the URL in
			// whatever app handles ACTION_VIEW.
			if(shop.getMobileURL() != null){
				findViewById(R.id.llShopYelpDetails).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent wrapIntent = new Intent(Intent.ACTION_VIEW);
						wrapIntent.setData(Uri.parse(shop.getMobileURL()));
						startActivity(wrapIntent);
					}
				});
			}
		}else {
			findViewById(R.id.llShopYelpDetails).setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.btnLeft)).setText(getString(R.string.home));
		
		final Bundle bundle = getIntent().getExtras();
		// An existing appointment shows the view button in place of the request button; the checks
		// below can still hide either one.
		if(GlobalVariables.getExistingAppointmentDate(this) != null){
			findViewById(R.id.btnRequestAppointment).setVisibility(View.GONE);
			findViewById(R.id.btnViewAppointment).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.btnRequestAppointment).setVisibility(View.VISIBLE);
			findViewById(R.id.btnViewAppointment).setVisibility(View.GONE);
		}
		if(bundle != null){
			// Matched case-insensitively here, while the search-icon check above uses exact
			// equals.
			if(RequestAppointmentActivity.class.getName().equalsIgnoreCase(bundle.getString("isFrom"))){
				((TextView) findViewById(R.id.btnLeft)).setText(getString(R.string.button_back));
				findViewById(R.id.btnRequestAppointment).setVisibility(View.GONE);
				isForgetShopVisible = false;
			}else if (RepairShopDetailsActivity.class.getName().equalsIgnoreCase(bundle.getString("isFrom"))) {
				((TextView) findViewById(R.id.btnLeft)).setText(getString(R.string.button_back));
			}
		}
		
		((TextView) findViewById(R.id.btnShopCall)).setText(shop.getPhone());
		
		// Map setup runs only when getMap returns a map; otherwise the fragment is left
		// unconfigured.
		SupportMapFragment smf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapShopDetails));
		GoogleMap mMap =smf.getMap(); 
		if(mMap != null) {
			UiSettings mapSettings;
			mapSettings = mMap.getUiSettings();
			// All gestures are turned off first, then only scroll and zoom are turned back on, so
			// tilt and rotate stay disabled.
			mapSettings.setAllGesturesEnabled(false);
			mapSettings.setScrollGesturesEnabled(true);
			mapSettings.setCompassEnabled(false);
			mapSettings.setZoomGesturesEnabled(true);
			mapSettings.setZoomControlsEnabled(false);
			// Centres on the shop and then animates to zoom level 10.
			mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
					GlobalVariables.currentShop.getLat(),
					GlobalVariables.currentShop.getLon())));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
			
			// An azure marker is placed on the same coordinates the camera was centred on.
			final Marker marker = mMap.addMarker(new MarkerOptions().position(
					new LatLng(shop.getLat(),shop.getLon())));
			marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					if(firstTime) {
						firstTime = false;
					}
				}
			});
		}
		// This runs after the appointment and "isFrom" logic, so it has the last word: fixing the
		// car and tracking a repair hide both appointment buttons and forget-shop, and a return to
		// an appointment hides only request-appointment.
		switch (SharedPrefUtil.getIntValue(this, "workFlow")) {
		case AppConstants.FIX_MY_CAR_WF:
		case AppConstants.TRACK_REPAIR_STATUS_WF:
			findViewById(R.id.btnRequestAppointment).setVisibility(View.GONE);
			findViewById(R.id.btnViewAppointment).setVisibility(View.GONE);
			findViewById(R.id.llForgetShop).setVisibility(View.GONE);
			break;
		case AppConstants.APPOINTMENT_SHOP_WF:
			findViewById(R.id.btnRequestAppointment).setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	// Clears the preferred shop on the server and returns to the welcome screen
	public void forgetShop(){
		// With no network, only an alert is shown; neither local nor server state changes.
		if(!GTDUtility.isNetworkAvailable(this)){
			GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message), getString(R.string.alert_close));
		}else{
			showProgress(this, getString(R.string.shops_removing_preferred_location));
			ParseQuery<ParseObject> preferredShopQuery = new ParseQuery<ParseObject>(getString(R.string.pf_preferred_shop_class));
			// Finds this installation's preferred-shop records, newest update first; only the
			// first record gets its preferred flag cleared.
			preferredShopQuery.whereEqualTo(getString(R.string.pf_installation_id_key), ParseInstallation.getCurrentInstallation());
			preferredShopQuery.addDescendingOrder(getString(R.string.pf_appointment_updated_at));
			// The locally stored shop id is cleared before the server replies, so it stays cleared
			// even if the lookup or save fails.
			SharedPrefUtil.putValueNull(this, getString(R.string.pf_shop_id));
				preferredShopQuery.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> shops, ParseException e) {
						// An error or an empty result just hides the progress dialog, and the user
						// stays on this screen.
						if(e == null && shops != null && shops.size() > 0){
							ParseObject preferredShop = shops.get(0);
							preferredShop.put(getString(R.string.pf_is_preferred_key), false); 
							preferredShop.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									if(e == null){
										// The in-memory and stored preferred shop are cleared only
										// after the server save succeeds. Welcome is then opened
										// with CLEAR_TOP.
										GlobalVariables.preferredShop = null;
										GlobalVariables.setPreferredShop(PreferredShopInfoAtivity.this,GlobalVariables.preferredShop);
										hideProgress();
										Intent welcomeIntent = new Intent(PreferredShopInfoAtivity.this, WelcomeActivity.class);
										welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(welcomeIntent);	
									}else{
										hideProgress();
										GTDUtility.showSimpleAlert(PreferredShopInfoAtivity.this, null, getString(R.string.upload_alert_message), getString(R.string.alert_close));
									}
								}
							});
						}else{
							hideProgress();
						}
					}
				});	
		}
	}
	
	public void callOnShopDetails(View view) {
		// The button click is logged here; the actual call is logged separately, only when the
		// user confirms.
		GTDUtility.saveMetrics(getString(R.string.pm_callshopbuttonclicked));
		alertDialog = GTDUtility.showSimpleAlertWithListener(this, 
				null,
				GlobalVariables.currentShop.getPhone(), 
				"Call", 
				"Cancel",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Dismissal is guarded and any exception is swallowed, so the call
							// still goes ahead.
							if(alertDialog != null && alertDialog.isShowing()) {
								alertDialog.cancel();
							}
						} catch (Exception e) {}
						
						GTDUtility.saveMetrics(getString(R.string.pm_callshopmade));
						// ACTION_CALL places the call directly, using the tel prefix string
						// followed by the shop's phone number.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(getString(R.string.repair_status_tel) + GlobalVariables.currentShop.getPhone()));
						startActivity(intent);
					}
				}, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(alertDialog != null && alertDialog.isShowing()) {
								alertDialog.cancel();
							}
						} catch (Exception e) {}
					}
				});
		
	}

	public void directionsOnShopDetails(View view) {
		GTDUtility.saveMetrics(getString(R.string.pm_getdirectionsbuttonclicked));
		String destAddress = MAP_URL + 
			GlobalVariables.currentShop.getLat() + "," +
			GlobalVariables.currentShop.getLon() + MODE_PARAM;
		
		// The explicit class name targets the maps app. If that activity is missing, a plain
		// ACTION_VIEW is tried, and if nothing handles that either, the tap does nothing.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(destAddress));
		intent.setClassName(MAP_CONTEXT_NAME, MAP_CLASS_NAME);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// Google Maps not installed, let any app handle the link
			try {
				Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW,	Uri.parse(destAddress));
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
			}
		}
	}
	
	public void forgetShopClicked(View view){
		// Forgetting the shop is refused while an appointment date exists.
		if(GlobalVariables.getExistingAppointmentDate(this) != null){
			GTDUtility.showSimpleAlert(PreferredShopInfoAtivity.this,
					null,
					getString(R.string.alert_title_cancel_appt_to_forget_shop), 
					getString(R.string.alert_close));	
		}else {
			alertDialog = GTDUtility.showSimpleAlertWithListener(this,
					null,
					getString(R.string.alert_title_forget_shop),
					"Yes",
					"No",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(alertDialog != null && alertDialog.isShowing()) {
									alertDialog.cancel();
								}
							} catch (Exception e) {}

							// forgetShop runs only on "Yes", after the dialog has been closed.
							forgetShop();
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(alertDialog != null && alertDialog.isShowing()) {
									alertDialog.cancel();
								}
							} catch (Exception e) {}
						}
					});
		}
	}
	
	public void requestAppointment(View view){
		if(!GTDUtility.isNetworkAvailable(this)){
			GTDUtility.showSimpleAlert(this, getString(R.string.no_network_title), getString(R.string.no_network_message), getString(R.string.alert_close));
		}else{
			showProgress(this, getString(R.string.shops_loading_shop_holidays_alert));
			/* Create From and To Dates*/
			Calendar from = Calendar.getInstance();
			Calendar to   = Calendar.getInstance();
			from.set(Calendar.DAY_OF_MONTH, 1);
			to.add(Calendar.MONTH, MAX_MONTHS + 1);
			to.set(Calendar.DAY_OF_MONTH, 1);
			
			Date fromDate 	= from.getTime();
			Date toDate   	= to.getTime();
			String strFromDate = "";
			String strToDate   = "";
			try {
				/* if date formatting fails then dates go as blank values */
				strFromDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(fromDate, null, getString(R.string.appointment_holiday_format));
				strToDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(toDate, null, getString(R.string.appointment_holiday_format));
			} catch (Exception e) {
				Log.d("RepairApp", "Error in Parsing date " + e.getMessage());
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(getString(R.string.shops_from_date), strFromDate);
			params.put(getString(R.string.shops_to_date), strToDate);
			// The id comes from GlobalVariables.preferredShop, not currentShop, so a preferred
			// shop must be loaded.
			params.put(getString(R.string.shop_id), GlobalVariables.preferredShop.getObjectIDStr());
			
	        ParseCloud.callFunctionInBackground("getShopHolidayList", params,
				new FunctionCallback<List<ParseObject>>() {
			        @Override
			        public void done(List<ParseObject> holidaysList, ParseException parseException) {
			        	List<HolidayDTO> holidays = new ArrayList<HolidayDTO>();
			        	// An error or empty result leaves the list empty, and the request screen
			        	// still opens.
			        	if (parseException == null && holidaysList != null && holidaysList.size() > 0) {
							for(int i = 0; i < holidaysList.size(); i ++){
								HolidayDTO holidayDto = new HolidayDTO();
								ParseObject parseObject = holidaysList.get(i);
								holidayDto.setOccasion(parseObject.getString(getString(R.string.shops_occasion_value)));
								holidayDto.setDate(parseObject.getString(getString(R.string.shops_date_value)));
								holidays.add(holidayDto);
							}
			        	}
			        	hideProgress();
			    		GTDUtility.saveMetrics(getString(R.string.pm_requestappointmentbuttonclicked));
						Intent intent = new Intent(PreferredShopInfoAtivity.this, RequestAppointmentActivity.class);
						// The extra is added only for a non-empty list, so
						// RequestAppointmentActivity may receive no "holidaysList" extra at all.
						if(holidays.size() > 0) {
							intent.putExtra("holidaysList", (Serializable) holidays);
						}
						startActivity(intent);
			        }
			    });
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After this call, a non-null preferredShop replaces currentShop; otherwise the shop from
		// the caller or saved state is kept.
		GlobalVariables.getPreferredShop(this);
		if(GlobalVariables.preferredShop != null) {
			GlobalVariables.currentShop = GlobalVariables.preferredShop;
		}
		// Views are rebuilt on every resume, so buttons reflect appointment or workflow changes
		// made on other screens.
		initViews();
		GTDUtility.saveMetrics(getString(R.string.pm_shopdetailviewload));
	}
	public void viewAppointment(View view){
		Intent intent=new Intent(this,AppointmentDetailsActivity.class);
		intent.putExtra("isFrom",PreferredShopInfoAtivity.class.getName());
		// Started for a result so onActivityResult can swap the appointment buttons.
		startActivityForResult(intent,VIEW_APPT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the appointment screen swaps back to the request button. onResume runs
		// afterwards and reapplies initViews, so the final state follows the stored appointment
		// date and workflow.
		if(resultCode == RESULT_OK && requestCode == VIEW_APPT) {
			findViewById(R.id.btnViewAppointment).setVisibility(View.GONE);
			findViewById(R.id.btnRequestAppointment).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "currShop" key that onCreate reads back.
		outState.putSerializable("currShop", GlobalVariables.currentShop);
	}
	/**
	 * Swipe and double-tap callbacks are required by SimpleGestureListener and do nothing here.
	 */
	@Override
	public void onSwipe(int direction) {
	}
	@Override
	public void onDoubleTap() {
	}

}
