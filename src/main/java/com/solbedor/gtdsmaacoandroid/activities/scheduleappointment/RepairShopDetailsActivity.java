/*
 * Displays one body-shop record held in GlobalVariables.currentShop and lets the user act on it:
 * call it, get driving directions, ask for an appointment, or save it as the preferred shop. Both
 * appointment paths first fetch the shop's holidays through the "getShopHolidayList" Parse cloud
 * function for a window of whole months, then open RequestAppointmentActivity. Saving a preferred
 * shop stores the shop as JSON in shared preferences, looks up the Parse shop object, saves a
 * preferred-shop record for the current installation, then branches on the stored "workFlow"
 * value. State moves between screens only through GlobalVariables static fields and shared
 * preferences, so currentShop must be set before onCreate runs or be restored from saved state.
 */
package com.solbedor.gtdsmaacoandroid.activities.scheduleappointment;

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
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.FindROActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.ROListActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.RepairStatusActivity;
import com.solbedor.gtdsmaacoandroid.activities.repairstatus.TrackStatusOfNonAW;
import com.solbedor.gtdsmaacoandroid.activities.startupactivities.WelcomeActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.solbedor.gtdsmaacoandroid.util.AsynchronousTask;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.IAsyncTask;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.solbedor.gtdsmaacoandroid.webutils.AWWebServiceUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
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
 * Shows the shop held in GlobalVariables.currentShop and lets the user make it the preferred shop
 * or request an appointment there. The IAsyncTask callbacks drive the shop-info and repair-order
 * lookups started after a preferred shop is saved while tracking a repair.
 */
public class RepairShopDetailsActivity extends BaseFragmentActivity implements
		IAsyncTask {
	/**
	 * The dialog most recently shown by this activity. Click listeners read this field when
	 * clicked, so they cancel whichever dialog was assigned last.
	 */
	private AlertDialog alertDialog;
	/**
	 * Captured in onCreate, before this screen can save a new preferred shop.
	 * gotoScheduleAppointment reads it to decide whether to add FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean prevPreferredShopExists;

	/**
	 * The directions URI is MAP_URL, then latitude, a comma, longitude, then MODE_PARAM. For
	 * latitude 40.1 and longitude -75.2 the query part ends "daddr=40.1,-75.2&mode=driving".
	 */
	private static final String MAP_URL = "http://maps.google.com/maps?daddr=";
	/**
	 * Used with MAP_CONTEXT_NAME to pin the first directions intent to one package and activity
	 * class.
	 */
	private static final String MAP_CLASS_NAME = "com.google.android.maps.MapsActivity";
	private static final String MAP_CONTEXT_NAME = "com.google.android.apps.maps";
	private static final String MODE_PARAM = "&mode=driving";
	/**
	 * Task ids passed to AsynchronousTask and handed back to each IAsyncTask callback to pick the
	 * branch that runs.
	 */
	private final static int TASK_FIND_RO = 4;
	private final static int TASK_IS_AW_SHOP = 5;
	
	/**
	 * The holiday window runs from the 1st of the current month to the 1st of the month MAX_MONTHS
	 * + 1 (that is, 5) months later. In March that is March 1 to August 1.
	 */
	private final static int MAX_MONTHS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_shop_details_activity);

		View rlBack = findViewById(R.id.rlBack);
		rlBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.btnLeft))
				.setText(getString(R.string.button_back));

		// Static fields can be empty when the activity is recreated, so the shop saved under
		// "currShop" in onSaveInstanceState is put back before initViews reads it. The key must
		// match the one used there.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("currShop")) {
			Log.d("Maaco", "currShop is fetched.");
			GlobalVariables.currentShop = (Shop) savedInstanceState
					.getSerializable("currShop");
		}

		// Refreshes GlobalVariables.preferredShop. The flag on the next line records whether a
		// preferred shop existed before any save on this screen.
		GlobalVariables.getPreferredShop(this);
		prevPreferredShopExists = (GlobalVariables.preferredShop != null);
		// Must run after the restore above, because initViews dereferences currentShop without a
		// null check.
		initViews();

		// Save Metrics.
		GTDUtility.saveMetrics(getString(R.string.pm_shopdetailviewload));
	}

	/**
	 * Fills every widget from currentShop. The shop is held in a final local so the Yelp click
	 * listener below can capture it.
	 */
	private void initViews() {
		// Get widgets
		TextView title = (TextView) findViewById(R.id.txtShopName);
		TextView address1 = (TextView) findViewById(R.id.txtShopAddressLine1);
		TextView address2 = (TextView) findViewById(R.id.txtShopAddressLine2);
		TextView distance = (TextView) findViewById(R.id.txtShopDistance);
		TextView reviews = (TextView) findViewById(R.id.txtYelpReview);

		// Set text
		final Shop shop = GlobalVariables.currentShop;
		AQuery shopImg = new AQuery(findViewById(R.id.imgShop));
		// A null or empty photo URL falls back to the bundled default image.
		if (shop.getPhotoURL() != null && !shop.getPhotoURL().isEmpty()) {
			shopImg.image(shop.getPhotoURL());
		} else {
			shopImg.image(R.drawable.shop_default);
		}
		title.setText(shop.getName());

		// A distance of -1 leaves the distance text unset. Other values show one decimal in the
		// default locale, so 3.46 becomes "3.5 mi".
		if (shop.getDistance() != -1) {
			distance.setText(String.format("%.1f mi", shop.getDistance()));
		}

		address1.setText(shop.getFullAddress());
		// The full address goes into the first line, so the second line is hidden.
		address2.setVisibility(View.GONE);

		Bundle bundle = getIntent().getExtras();
		// By default only the preferred-location button shows. An intent extra
		// "settingAppointment" set to true swaps it for the request-appointment button. Missing
		// extras keep the default.
		findViewById(R.id.btnSetPreferredLocation).setVisibility(View.VISIBLE);
		findViewById(R.id.btnRequestAppointment).setVisibility(View.GONE);

		if (bundle != null) {
			if (bundle.getBoolean("settingAppointment", false) == true) {
				findViewById(R.id.btnSetPreferredLocation).setVisibility(
						View.GONE);
				findViewById(R.id.btnRequestAppointment).setVisibility(
						View.VISIBLE);
			}
		}

		if (GlobalVariables.showYelp) {
			// Set up Yelp review widget
			findViewById(R.id.llShopYelpDetails).setVisibility(View.VISIBLE);
			// The count is a Double. Only exactly 1.0 gives the singular "1 Review". 12.0 gives
			// "12 Reviews", and null gives "0 Reviews".
			Double count = shop.getReviewCount();
			if (count == null) {
				reviews.setText("0 Reviews");
			} else {
				reviews.setText(count == 1.0 ? String
						.format("%d Review", count.intValue())
						: String.format("%d Reviews", count.intValue()));
			}

			// The review panel becomes clickable only when a mobile URL exists. Otherwise it shows
			// counts and does nothing on tap.
			if (shop.getMobileURL() != null) {
				findViewById(R.id.llShopYelpDetails).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(shop.getMobileURL()));
								startActivity(intent);
							}
						});
			}
		} else {
			findViewById(R.id.llShopYelpDetails).setVisibility(View.GONE);
		}

		// Set up shop phone number
		TextView tvShopCall = (TextView) findViewById(R.id.btnShopCall);
		tvShopCall.setText(shop.getPhone());

		// Set up map
		SupportMapFragment mf = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapShopDetails));
		// When getMap returns null, the map is left unconfigured and no marker is added.
		GoogleMap map = mf.getMap();

		if (map != null) {
			UiSettings mapSettings = map.getUiSettings();
			// All gestures are turned off first and then scroll and zoom are turned back on.
			// Reversing the order would disable scroll and zoom again.
			mapSettings.setAllGesturesEnabled(false);
			mapSettings.setScrollGesturesEnabled(true);
			mapSettings.setCompassEnabled(false);
			mapSettings.setZoomGesturesEnabled(true);
			mapSettings.setZoomControlsEnabled(false);
			// The camera is centred on the shop and then animated to zoom level 10.
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
					GlobalVariables.currentShop.getLat(),
					GlobalVariables.currentShop.getLon())));
			map.animateCamera(CameraUpdateFactory.zoomTo(10));

			Marker shopLoc = map.addMarker(new MarkerOptions().position(
					new LatLng(shop.getLat(), shop.getLon())));
			shopLoc.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
		}

	}

	/**
	 * Click handler for the request-appointment button. Unlike gotoScheduleAppointment, it queries
	 * holidays for currentShop rather than preferredShop and never clears the saved appointment
	 * selection.
	 */
	public void gotoRequestAppointment(View v) {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility
					.showSimpleAlert(
							this,
							getString(R.string.no_network_title),
							getString(R.string.no_network_message),
							getString(R.string.alert_close));
		} else {
			
			showProgress(this,
					getString(R.string.shops_loading_shop_holidays_alert));
			
			// Query for date.
			Calendar calCurrent = Calendar.getInstance();
			Calendar calFuture = Calendar.getInstance();
			
			// The start date keeps the current time of day but moves to day 1.
			calCurrent.set(Calendar.DATE, 1);
			// The end date adds months before setting day 1. On 31 January, adding 5 months gives
			// 30 June (Calendar clamps the day), then setting the day gives 1 June.
			calFuture.add(Calendar.MONTH, MAX_MONTHS + 1);
			calFuture.set(Calendar.DATE, 1);
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			Date  startDate = calCurrent.getTime();
			Date  endDate = calFuture.getTime();
			
			String formattedStartDate = "";
			String formattedEndDate = "";
			
			// If formatting throws, the empty strings are sent as the dates. The exception is only
			// logged.
			try {
				formattedStartDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(startDate,null,getString(R.string.appointment_holiday_format));
				formattedEndDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(endDate,null,getString(R.string.appointment_holiday_format));
			} catch (Exception pe) {
				Log.d("Maaco", "Error in Parsing date "+ pe.getMessage());
			}
			params.put(getString(R.string.shops_from_date), formattedStartDate);
			params.put(getString(R.string.shops_to_date), formattedEndDate);
			params.put(getString(R.string.shop_id),
					GlobalVariables.currentShop.getObjectIDStr());

			ParseCloud.callFunctionInBackground("getShopHolidayList", params,
					new FunctionCallback<List<ParseObject>>() {
						// Runs when the cloud call completes. On an error or an empty result,
						// holidaysList stays empty and the appointment screen still opens, just
						// without holidays.
						public void done(List<ParseObject> holidays,
								ParseException e) {
							List<HolidayDTO> holidaysList = new ArrayList<HolidayDTO>();
							if (e == null) { // Success

								if (holidays != null && holidays.size() > 0) {
									for (int i = 0; i < holidays.size(); i++) {
										HolidayDTO holidayDTO = new HolidayDTO();
										ParseObject holidayObj = holidays
												.get(i);
										// Each returned ParseObject is copied into a HolidayDTO
										// using only its occasion and date string fields, in the
										// order returned.
										holidayDTO
												.setOccasion(holidayObj
														.getString(getString(R.string.shops_occasion_value)));
										holidayDTO.setDate(holidayObj
												.getString(getString(R.string.shops_date_value)));
										holidaysList.add(holidayDTO);
									}

								}

							}
							hideProgress();

							// Save Metrics.
							GTDUtility
									.saveMetrics(getString(R.string.pm_requestappointmentbuttonclicked));
							Intent intent = new Intent(
									RepairShopDetailsActivity.this,
									RequestAppointmentActivity.class);
							// The extra is added only when at least one holiday was found, so
							// RequestAppointmentActivity gets no "holidaysList" key otherwise. The
							// cast is needed because List itself is not Serializable, while
							// ArrayList is.
							if (holidaysList.size() > 0) {
								intent.putExtra("holidaysList",
										(Serializable) holidaysList);
							}
							startActivity(intent);
						}
					});
			
			
		}
	}

	/**
	 * Click handler that shows a confirm dialog with the shop's phone number. "Call" closes it,
	 * records a metric, and dials. "Cancel" only closes it.
	 */
	public void callOnShopDetails(View view) {
		// Save Metrics.
		GTDUtility.saveMetrics(getString(R.string.pm_callshopbuttonclicked));

		alertDialog = GTDUtility.showSimpleAlertWithListener(this,
				null,
				GlobalVariables.currentShop.getPhone(),
				"Call",
				"Cancel", new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Any exception from cancelling is swallowed, so the call still
							// proceeds.
							if (alertDialog != null && alertDialog.isShowing()) {
								alertDialog.cancel();
							}
						} catch (Exception e) {
						}
						// Save Metrics.
						GTDUtility
								.saveMetrics(getString(R.string.pm_callshopmade));

						// ACTION_CALL places the call directly instead of opening the dialer. The
						// URI is the tel prefix string followed by the raw phone text.
						Intent call = new Intent(Intent.ACTION_CALL);

						call.setData(Uri.parse(getString(R.string.repair_status_tel)
								+ GlobalVariables.currentShop.getPhone()));
						startActivity(call);
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						try {
							if (alertDialog != null && alertDialog.isShowing()) {
								alertDialog.cancel();
							}
						} catch (Exception e) {
						}
					}
				});

	}

	/**
	 * Tries the pinned Maps activity first, then any app that handles the same view intent. If
	 * neither exists, nothing happens and no message is shown.
	 */
	public void directionsOnShopDetails(View v) {
		// Save Metrics.
		GTDUtility
				.saveMetrics(getString(R.string.pm_getdirectionsbuttonclicked));

		String maps = MAP_URL + GlobalVariables.currentShop.getLat() + ","
				+ GlobalVariables.currentShop.getLon() + MODE_PARAM;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(maps));
		// Pinning the class makes startActivity throw ActivityNotFoundException when that app or
		// activity is absent, which triggers the fallback below.
		intent.setClassName(MAP_CONTEXT_NAME, MAP_CLASS_NAME);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try {
				Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(maps));
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
			}
		}
	}

	/**
	 * Click handler for saving the preferred shop. After the network check, it runs a chain of
	 * background steps, and every failure along the chain only hides the progress dialog.
	 */
	public void setPreferredLocation(View v) {
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility
					.showSimpleAlert(
							this,
							getString(R.string.no_network_title),
							getString(R.string.no_network_message),
							getString(R.string.alert_close));
		} else {

			showProgress(this,
					getString(R.string.shops_setting_preferred_location));
			// Finds the Parse shop object whose object id equals currentShop's id. Only the first
			// match is used.
			ParseQuery<ParseObject> shopQuery = new ParseQuery<ParseObject>(
					getString(R.string.pf_shop_class));

			shopQuery.whereEqualTo(getString(R.string.pf_obj_id),
					GlobalVariables.currentShop.getObjectIDStr());

            Gson shopGson = new Gson();
            // The JSON copy is written before the query runs, so it is stored even when the query
            // or save later fails.
            SharedPrefUtil.putValues(RepairShopDetailsActivity.this, getString(R.string.pf_shop_id), shopGson.toJson(GlobalVariables.currentShop));

            shopQuery.findInBackground(new FindCallback<ParseObject>() {
				public void done(final List<ParseObject> shops, ParseException pe) {
					if (pe == null) {
						if (shops != null && shops.size() > 0) {
							// A new preferred-shop record is built on every success. It links the
							// current Parse installation to the found shop object, with the
							// preferred flag set to true.
							ParseObject preferredShop = new ParseObject(
									getString(R.string.pf_preferred_shop_class));
							preferredShop.put(
									getString(R.string.pf_installation_id_key),
									ParseInstallation.getCurrentInstallation());
							preferredShop.put(
									getString(R.string.pf_shop_id),
									shops.get(0));
							preferredShop.put(
									getString(R.string.pf_is_preferred_key),
									true);
							preferredShop
									.saveInBackground(new SaveCallback() {
										public void done(
												ParseException e) {

											// Successfully saved. 
											if(e == null) {
	                                            // These steps run only after the save succeeds. They
	                                            // record the preferred shop and reset any stored
	                                            // appointment flag and date, and a date and time
	                                            // chosen at the previous preferred shop.
	                                            if (GlobalVariables.preferredShop != null && GlobalVariables.preferredShop.getObjectIDStr() != null
	                                                    && !GlobalVariables.preferredShop.getObjectIDStr().equals(GlobalVariables.currentShop.getObjectIDStr()))
	                                                clearAppointment();
	                                            // Runs after the clearAppointment check above, which
	                                            // compares the previous preferred shop with
	                                            // currentShop. Reloading afterwards makes
	                                            // preferredShop hold the new shop for
	                                            // gotoScheduleAppointment.
	                                            GlobalVariables.setPreferredShop(RepairShopDetailsActivity.this, GlobalVariables.currentShop);
	                                            GlobalVariables.getPreferredShop(RepairShopDetailsActivity.this);
												// Progress is hidden before branching because the
												// next steps show their own progress or start
												// another activity.
												hideProgress();

                                                SharedPrefUtil.putValues(RepairShopDetailsActivity.this, "appointmentExists", false);
                                                SharedPrefUtil.putValueNull(
                                                        RepairShopDetailsActivity.this, "appointmentDate");
                                                int intWorkFlow = SharedPrefUtil.getIntValue(
                                                        RepairShopDetailsActivity.this, "workFlow");
                                                // Fixing the car and returning to an appointment go
                                                // on to scheduling. Tracking a repair checks the
                                                // shop's AW status before showing repair status.
                                                // Any other value returns to WelcomeActivity.
                                                switch (intWorkFlow) {
                                                case AppConstants.FIX_MY_CAR_WF:
                                                case AppConstants.APPOINTMENT_SHOP_WF:
                                                    gotoScheduleAppointment();
                                                    break;
                                                case AppConstants.TRACK_REPAIR_STATUS_WF:
                                                    // Network is checked again because this callback
                                                    // runs after two network round trips.
                                                    if (GTDUtility
                                                            .isNetworkAvailable(RepairShopDetailsActivity.this)) {
                                                        // onPostExecute acts only on TASK_FIND_RO, so the
                                                        // follow-up for this task happens in
                                                        // onPostExecute_NextTask.
                                                        new AsynchronousTask(
                                                                RepairShopDetailsActivity.this,
                                                                TASK_IS_AW_SHOP,
                                                                true).execute();
                                                    } else {
                                                        // Without network, the user gets an alert whose
                                                        // close button returns to WelcomeActivity.
                                                        alertDialog = GTDUtility
                                                                .showSimpleAlertWithListener(
                                                                        RepairShopDetailsActivity.this,
                                                                        getString(R.string.no_network_title),
                                                                        getString(R.string.no_network_message),
                                                                        getString(R.string.alert_button_close),
                                                                        new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                alertDialog.cancel();
                                                                                Intent intent = new Intent(
                                                                                        RepairShopDetailsActivity.this,
                                                                                        WelcomeActivity.class);
                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                startActivity(intent);
                                                                            }
                                                                        });
                                                    }
                                                    break;
                                                default:
                                                    Intent intent = new Intent(
                                                            RepairShopDetailsActivity.this,
                                                            WelcomeActivity.class);
                                                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities
                                                    // above an existing WelcomeActivity in the back
                                                    // stack instead of stacking a new copy on top.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    break;
                                                }

                                            } else
                                                hideProgress();

										}
									});

						} else
							hideProgress();
					} else
						hideProgress();

				}
			});
		}

	}

	/**
	 * Same holiday lookup as gotoRequestAppointment, but it uses preferredShop's id. It is reached
	 * only after a successful save has reloaded preferredShop, so preferredShop is non-null by the
	 * time its id is read.
	 */
	private void gotoScheduleAppointment() {

		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility
					.showSimpleAlert(
							this,
							 this.getString(R.string.no_network_title),
							 this.getString(R.string.no_network_message),
							 this.getString(R.string.alert_close));
		} else {
			
			showProgress(this,
					getString(R.string.shops_loading_shop_holidays_alert));
			
			// Query for holiday list.
			Calendar calCurrent = Calendar.getInstance();
			Calendar calFuture = Calendar.getInstance();
			
			calCurrent.set(Calendar.DATE, 1);
			calFuture.add(Calendar.MONTH, MAX_MONTHS + 1);
			calFuture.set(Calendar.DATE, 1);
			
			
			Date startDate = calCurrent.getTime();
			Date endDate = calFuture.getTime();

			String formattedStartDate = "";
			String formattedEndDate = "";
			
			try {
				formattedStartDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(startDate,null,getString(R.string.appointment_holiday_format));
				formattedEndDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(endDate,null,getString(R.string.appointment_holiday_format));
			} catch (Exception pex) {
				// As in gotoRequestAppointment, a formatting failure sends empty date strings and
				// is only logged.
				Log.d("Maacor", "Error in Parsing date " + pex.getMessage());
			}
			
			Map<String, Object> params = new HashMap<String, Object>();

			params.put(getString(R.string.shops_from_date), formattedStartDate);
			params.put(getString(R.string.shops_to_date), formattedEndDate);
			params.put(getString(R.string.shop_id),
					GlobalVariables.preferredShop.getObjectIDStr());

			ParseCloud.callFunctionInBackground("getShopHolidayList", params,
					new FunctionCallback<List<ParseObject>>() {
						public void done(List<ParseObject> holidays, ParseException e) {
							List<HolidayDTO> holidaysList = new ArrayList<HolidayDTO>();
							if (e == null) { // Success

								if (holidays != null && holidays.size() > 0) {
									for (int i = 0; i < holidays.size(); i++) {
										HolidayDTO holidayDTO = new HolidayDTO();
										ParseObject holidayObj = holidays.get(i);
										holidayDTO.setOccasion(holidayObj
												.getString(getString(R.string.shops_occasion_value)));
										holidayDTO.setDate(holidayObj
												.getString(getString(R.string.shops_date_value)));
										holidaysList.add(holidayDTO);
									}

								}

							} 
							// The selected date and time are cleared when the preferred shop's id
							// differs from currentShop's. Null shops or a null id skip the
							// clearing.
							hideProgress();
							// Check if shop has been changed.
							if (GlobalVariables.currentShop != null
									&& GlobalVariables.preferredShop != null
									&& GlobalVariables.preferredShop.getObjectIDStr() != null
									&& !GlobalVariables.preferredShop.getObjectIDStr().equals(
											GlobalVariables.currentShop.getObjectIDStr())) {
								clearAppointment();
							}

							// Save Metrics.
							GTDUtility
									.saveMetrics(getString(R.string.pm_requestappointmentbuttonclicked));
							Intent intent = new Intent(RepairShopDetailsActivity.this,
									RequestAppointmentActivity.class);
							// When a preferred shop existed at onCreate, CLEAR_TOP makes an
							// existing RequestAppointmentActivity in the back stack come forward
							// and removes the activities above it.
							if (prevPreferredShopExists) {
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							}
							if (holidaysList.size() > 0) {
								intent.putExtra("holidaysList",
										(Serializable) holidaysList);
							}
							startActivity(intent);

						}
					});
			

			
		}
	}

	/**
	 * Method to clear last saved appointment.
	 */
	private void clearAppointment() {
		// Resets the shared appointment selection, so the appointment screen starts with no chosen
		// date, time or month.
		GlobalVariables.selectedDate = null;
		GlobalVariables.selectedTime = null;
		GlobalVariables.selectedMonth = 0;
		GlobalVariables.currentMonth = 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the shop that onCreate restores. Shop must be Serializable for this call to
		// compile.
		outState.putSerializable("currShop", GlobalVariables.currentShop);
	}

	@Override
	public void onPreExecute(Integer taskId) {
	}

	@Override
	public void doInBackground(Integer taskId) throws Exception {
		// The result is stored on currentShop so onPostExecute_NextTask can read it once the task
		// completes.
		if (taskId == TASK_IS_AW_SHOP) {
			boolean isAWShop = AWWebServiceUtility
					.getShopInfo(this);
			GlobalVariables.currentShop.setAWShop(isAWShop);
		} else if (taskId == TASK_FIND_RO) {
			// to remove existing repair orders list.
			GlobalVariables.repairOrdersList.clear();
			// This task is started only after onPostExecute_NextTask has confirmed a non-null
			// owner with a non-empty contact phone.
			String phone = GlobalVariables.getUserInformation(this).getContactPhone();
			AWWebServiceUtility.findRO(this, phone);
		}

	}

	@Override
	public void onPostExecute(Integer taskId) {
		// check whether fetched repair order is found or not.
		if (taskId == TASK_FIND_RO) {
			// Save Metrics.
			GTDUtility
					.saveMetrics(getString(R.string.pm_repairstatusbuttonclicked));

			// Exactly one order sets awId from it and opens RepairStatusActivity directly. More
			// than one opens the list. None shows an alert naming the phone searched, and closing
			// it returns to WelcomeActivity.
			if (GlobalVariables.repairOrdersList.size() > 0) {
				if (GlobalVariables.repairOrdersList.size() == 1) {
					GlobalVariables.awId = String.valueOf(
							GlobalVariables.repairOrdersList.get(0).getAwid());
					Intent intent = new Intent(this,
							RepairStatusActivity.class);
					// The "isBack" value "isFromWelcome" is passed the same way on every route,
					// for the next screen to read.
					intent.putExtra("isBack", "isFromWelcome");
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,
							ROListActivity.class);
					intent.putExtra("isBack", "isFromWelcome");
					startActivity(intent);
				}
			} else {
				alertDialog = GTDUtility.showSimpleAlertWithListener(this,
						null,
						String.format(getString(R.string.no_ro_found_message),
								GlobalVariables.getUserInformation(this)
										.getContactPhone()),
						getString(R.string.alert_button_close),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alertDialog.cancel();
								Intent intent = new Intent(
										RepairShopDetailsActivity.this,
										WelcomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
			}
		}

	}

	@Override
	public void onException(Exception e, Integer taskId) {
	}

	@Override
	public String getMsg(Integer taskId) {
		// Supplies the progress text for each task. Unknown ids get an empty string.
		String progressMsg = "";
		if (taskId == TASK_FIND_RO) {
			progressMsg = getString(R.string.find_ro_loading_repair_order);
		} else if (taskId == TASK_IS_AW_SHOP) {
			progressMsg = getString(R.string.repair_loading_repair_status_details);
		}
		return progressMsg;
	}

	@Override
	public void onProgressUpdate(Integer taskId) {
	}

	@Override
	public void onPostExecute_NextTask(Integer taskId) {
		// Reads the AW flag stored by doInBackground. A non-AW shop goes to TrackStatusOfNonAW. An
		// AW shop either asks for the phone in FindROActivity or searches orders by the stored
		// phone.
		if (taskId == TASK_IS_AW_SHOP) {
			boolean isAWShop = GlobalVariables.currentShop.isAWShop();
			// Not a AW shop.
			if (isAWShop == false) {
				Intent tracker = new Intent(this, TrackStatusOfNonAW.class);
				startActivity(tracker);
			} else {
				VehicleOwnerDTO vehicleOwnerDTO = GlobalVariables.getUserInformation(this);
				// This reduces to: no stored owner, or an owner whose contact phone is null or
				// empty. In either case the phone must be entered on FindROActivity.
				if (vehicleOwnerDTO == null 
						|| (vehicleOwnerDTO != null && (vehicleOwnerDTO
						.getContactPhone() == null || vehicleOwnerDTO
						.getContactPhone().isEmpty()))) {
					Intent intent = new Intent(this,
							FindROActivity.class);
					intent.putExtra("isBack", "isFromWelcome");
					startActivity(intent);
				} else {
					// The repair-order search runs only with network. Otherwise an alert is shown,
					// and closing it returns to WelcomeActivity with the back stack above it
					// cleared.
					if (GTDUtility.isNetworkAvailable(this)) {
						new AsynchronousTask(this, TASK_FIND_RO, true).execute();
					} else {
						// Show an alert with no network.
						alertDialog = GTDUtility.showSimpleAlertWithListener(
								this,
								getString(R.string.no_network_title),
								getString(R.string.no_network_message),
								getString(R.string.alert_button_close),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										alertDialog.cancel();
										Intent intent = new Intent(
												RepairShopDetailsActivity.this,
												WelcomeActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								});
					}
				}
			}
		}

	}

}
