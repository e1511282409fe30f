/*
 * Shows repair shops near a search point as a list or as map markers, and lets the user pick one
 * to continue. On start it asks the fused location provider for a location fix, or falls back to a
 * fixed US centre point. It then calls a Parse cloud function with the global latitude, longitude,
 * requested shop count and distance filter, and refreshList pushes the reply into ShopListFragment
 * or redraws the map. The static GlobalVariables fields currLat and currLon are the shared search
 * origin: location callbacks, the redo-search button and the US fallback write them, and
 * fetchShopsFromParse reads them. The restartSearch flag lets only the first location fix or
 * connection failure start a fetch, and shopCount grows by ten per 'more shops' request until the
 * server returns fewer than asked.
 */
package com.solbedor.gtdsmaacoandroid.activities.scheduleappointment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseFragmentActivity;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.component.TouchableWrapper.UpdateMapAfterUserInteraction;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.fragments.ShopListFragment;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.ShopDistanceComparator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepairShopsActivity extends BaseFragmentActivity implements LocationListener,
		UpdateMapAfterUserInteraction, ConnectionCallbacks, OnConnectionFailedListener {
	/**
	 * Request code for the system location settings screen; onActivityResult matches it to decide
	 * whether to load shops from a real fix or from the US centre.
	 */
	private static final int REQUEST_LOCATION = 50;
	/**
	 * Fallback search origin used when location services are off, the location client fails to
	 * connect, or no fix has been stored yet; getUserLocation and setUSCenterAsLocation both use
	 * this pair.
	 */
	private static final double LATITUDE_US_CENTER = 39.833333;
	private static final double LONGITUDE_US_CENTER = -98.583333;
	private DisplayImageOptions options;
	private Marker infoMarker;
	/**
	 * isMapTouchedByUser decides whether a camera change reveals the redo-search button;
	 * animateMap lets the next refreshMap fit the camera once; restartSearch blocks repeat fetches
	 * from location callbacks; noMoreShops stops getMoreShops once the server returned fewer shops
	 * than asked.
	 */
	private boolean isMapView, mapLoaded, isMapTouchedByUser = false,
			hideBack = false, animateMap = false, mapLoadedFirstTime,
			restartSearch, noMoreShops;
	/**
	 * Current search result, replaced wholesale by each successful fetch and shared by the list
	 * fragment and the map markers.
	 */
	private List<Shop> mShops;
	private ProgressDialog progress;

	/**
	 * mDistance is sent as the distance filter, 500 from onCreate; shopCount is how many shops the
	 * server is asked for, starting at MAX_MARKERS and growing by it per page.
	 */
	private int mDistance, shopCount;
	private PopupWindow popupWindow;
	private GoogleMap googleMap;
	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;
	private Location mUserLocation;
	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;

	/**
	 * Page size for shop requests: the first fetch and each redo search ask for ten, and each
	 * 'more shops' tap asks for ten more.
	 */
	private static final int MAX_MARKERS = 10;
	/**
	 * Maps each shop marker to its Shop; the current-location marker is never put here, so a null
	 * lookup is how the listeners tell it apart from shop markers.
	 */
	private Map<Marker, Shop> markerList;
	private ImageLoader imageLoader;
	private Activity context;
	/**
	 * currMarker is the highlighted shop marker and prevMarker the one highlighted before it;
	 * marker clicks shift them, and icons are swapped between the selected and plain pins to
	 * match.
	 */
	private Marker currMarker, prevMarker;
	/**
	 * Fires a fallback search fifteen seconds after loading starts if no shops have arrived by
	 * then.
	 */
	private CountDownTimer idleTimer;
	/**
	 * When true, a list refresh after a paged fetch still reloads the list fully; set by redo
	 * search and cleared after a view switch.
	 */
	private boolean updateList;
	/**
	 * Holds the most recent location-services prompt so its button listeners and onDestroy can
	 * close it.
	 */
	private AlertDialog alertDialog;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from cancelling the dialog is swallowed so teardown continues.
		if (alertDialog != null)
			try {
				alertDialog.cancel();
			} catch (Exception exp) {

			}
		// A search still waiting for shops does not start again once the screen is gone.
		if (idleTimer != null)
			idleTimer.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_shops_activity);

		// The image loader singleton is configured before getInstance is used to display shop
		// photos.
		initImageLoader();

		imageLoader = ImageLoader.getInstance();

		// Shop photos show the default shop image while loading or when the URL is empty, and are
		// cached in memory and on disc as RGB_565, which uses half the bytes per pixel of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.shop_default)
				.showImageForEmptyUri(R.drawable.shop_default).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		// The screen starts in list view; toggleViewType in initViews applies this.
		isMapView = false;
		mapLoadedFirstTime = true;

		// Create the location client and the LocationRequest object
		if (mLocationClient == null) {
			// The client only connects when startLoadingRepairShops runs; onConnected,
			// onConnectionFailed and onLocationChanged carry the flow from there.
			mLocationClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}

		// High accuracy with a 5000 ms interval and 1000 ms fastest interval; in practice only the
		// first update is used, because onLocationChanged disconnects the client.
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		context = this;
		mDistance = 500;

		// The first fetch asks for one page of MAX_MARKERS shops; paging starts allowed, and
		// animateMap lets the first map refresh fit the camera to the results.
		shopCount = MAX_MARKERS;

		noMoreShops = false;
		animateMap = true;
		// An empty popup is created up front so hidePopupWindow can call isShowing without a null
		// check.
		popupWindow = new PopupWindow();

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen starts with the redo-search button hidden until the user
		// moves the map again.
		findViewById(R.id.btnRedoSearch).setVisibility(View.GONE);
	}

	@Override
	public void finish() {
		// On leaving, the search origin is copied into the globals so later screens read the last
		// used location, which is the US centre when none was stored.
		setResult(Activity.RESULT_OK);
		super.finish();
		GlobalVariables.currLat = getUserLocation().getLatitude();
		GlobalVariables.currLon = getUserLocation().getLongitude();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Disconnecting the client invalidates it.
		if (mLocationClient != null && mLocationClient.isConnected())
			mLocationClient.disconnect();

		super.onStop();
	}

	private void initViews() {
        // mShops must exist before toggleViewType and the location check below read its size.
        mShops = new ArrayList<Shop>();
		findViewById(R.id.imgYelp).setVisibility(View.GONE);
        if (GlobalVariables.showYelp)
            showYelp();
        else
            hideYelp();

		if (getIntent() != null && getIntent().getExtras() != null) {

		}

		// When getMap returns null, none of the map listeners below are installed.
		googleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapShops)).getMap();

		markerList = new HashMap<Marker, Shop>();

		if (googleMap != null) {
			googleMap.setMyLocationEnabled(true);

			UiSettings uiSettings = googleMap.getUiSettings();
			// All gestures are turned off first and only scrolling and zooming are turned back on,
			// so tilt and rotation stay disabled.
			uiSettings.setAllGesturesEnabled(false);
			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setCompassEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);
			uiSettings.setZoomControlsEnabled(false);
			// Camera fitting in refreshMap waits for mapLoaded, because a bounds-based camera
			// update needs the map laid out; this callback sets the flag and redraws the markers.
			googleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					mapLoaded = true;
					hidePopupWindow();
					refreshMap();
				}
			});

			googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPos) {
					hidePopupWindow();
					if (prevMarker != null && !prevMarker.equals(currMarker))
						prevMarker.hideInfoWindow();
					// Only camera moves that follow a touch on the map show the redo-search
					// button; marker clicks and refreshMap clear the flag before their own camera
					// moves.
					if (isMapTouchedByUser)
						findViewById(R.id.btnRedoSearch)
								.setVisibility(View.VISIBLE);
				}
			});

			// Only shop markers have no title, so clicks on the titled current-location bubble are
			// ignored.
			googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					if (marker.getTitle() == null) {
						marker.hideInfoWindow();
						hidePopupWindow();
						if (prevMarker != null)
							prevMarker.hideInfoWindow();

						Shop markerShop = markerList.get(marker);

						if (markerShop != null) {
							marker.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_pin_pointer));
						}
						// restartSearch is forced on so a location fix arriving later cannot start
						// another fetch.
						restartSearch = true;
						GlobalVariables.currentShop = markerList.get(marker);
						GlobalVariables.currLat = getUserLocation()
								.getLatitude();
						GlobalVariables.currLon = getUserLocation()
								.getLongitude();
						goNext();
					}
				}
			});

			// getInfoWindow always returns a view, so the map never calls getInfoContents on its
			// own. That method is reached only through the image listener below, where hiding and
			// reshowing the window makes the map render it again with the downloaded photo.
			googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker m) {
					infoMarker = m;
					// The titled current-location marker gets a plain white text bubble; shop
					// markers get the full shop_info_window layout.
					if (m.getTitle() != null) {
						TextView t = new TextView(RepairShopsActivity.this);
						t.setBackgroundColor(getResources().getColor(
								android.R.color.white));
						t.setTextColor(getResources().getColor(
								android.R.color.black));
						t.setPadding(5, 5, 5, 5);
						t.setText(m.getTitle());
						return t;
					} else {
						GTDUtility.saveMetrics(getString(R.string.pm_mapviewcustomcalloutbubbleload));
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						Shop shop = markerList.get(m);

						View v = inflater.inflate(R.layout.shop_info_window,
								null);
						TextView txtTitle = (TextView) v
								.findViewById(R.id.txtShopName);
						TextView txtAddress = (TextView) v
								.findViewById(R.id.txtShopAddressLine);
						TextView txtDistance = (TextView) v
								.findViewById(R.id.txtShopDistance);

						txtTitle.setText(shop.getName());
						// A distance of -1 means none was computed, and the field keeps its layout
						// text; otherwise one decimal is shown, e.g. 2.345 becomes "2.3 mi".
						if (shop.getDistance() != -1) {
							txtDistance.setText(String.format("%.1f mi",
									shop.getDistance()));
						}

						String fullAddress = shop.getFullAddress();
						txtAddress.setText(fullAddress);

						ImageView imgView = (ImageView) v
								.findViewById(R.id.imgShop);
						if (shop.getPhotoURL() != null
								&& !shop.getPhotoURL().isEmpty()) {
							// A photo already in the memory cache arrives at once, while this
							// window is built, so only a download shows the window again.
							final boolean inMemory = !MemoryCacheUtils.findCachedBitmapsForImageUri(
									shop.getPhotoURL(), imageLoader.getMemoryCache()).isEmpty();
							imageLoader.displayImage(shop.getPhotoURL(),
									imgView, options,
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {
											super.onLoadingFailed(imageUri,
													view, failReason);
										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											super.onLoadingComplete(imageUri,
													view, loadedImage);
											if (!inMemory)
												getInfoContents(m);
										}
									});
						} else
							imgView.setImageResource(R.drawable.shop_default);
						if (!GlobalVariables.showYelp)
							v.findViewById(R.id.llShopYelpDetails).setVisibility(View.GONE);
						else{
							TextView yelpReview = (TextView) v.findViewById(R.id.txtYelpReview);
	
							v.findViewById(R.id.llShopYelpDetails).setVisibility(View.VISIBLE);
	
							// Review counts arrive as Double: null shows "0 Reviews", exactly 1.0
							// shows "1 Review", and any other value is truncated to int, e.g. 3.0
							// gives "3 Reviews".
							Double reviewCount = shop.getReviewCount();
	
							if (reviewCount == null)
								yelpReview.setText("0 Reviews");
							else {
								String reviewFormat;
								if (reviewCount == 1.0)
									reviewFormat = "%d Review";
								else {
									reviewFormat = "%d Reviews";
								}
	
								yelpReview.setText(String.format(reviewFormat,
										reviewCount.intValue()));
							}
						}

						// With location services fully off, the distance line is shown only once
						// the map has loaded.
						if (GTDUtility.isGPSCompletelyOFF(context)) {
							if (mapLoaded)
								v.findViewById(R.id.txtShopDistance)
										.setVisibility(View.VISIBLE);
							else
								v.findViewById(R.id.txtShopDistance)
										.setVisibility(View.GONE);
						}

						// A null phone leaves the layout's default text in place.
						if (shop.getPhone() != null) {
							TextView txtPhone = (TextView) v
									.findViewById(R.id.txtShopPhone);
							txtPhone.setText(shop.getPhone());
						}
						return v;
					}
				}

				@Override
				public View getInfoContents(Marker m) {
					// Hiding and showing the same marker's window makes the map rebuild it through
					// getInfoWindow, this time with the photo already in the memory cache.
					if (infoMarker != null && infoMarker.isInfoWindowShown()) {
						infoMarker.hideInfoWindow();
						infoMarker.showInfoWindow();
					}
					return null;
				}

			});
			googleMap
					.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {

						@Override
						public boolean onMyLocationButtonClick() {
							hidePopupWindow();
							if (prevMarker != null)
								prevMarker.hideInfoWindow();
							// Returning true stops the map's own move to the device location and
							// shows the prompt instead when location services are off; false lets
							// the default behaviour run.
							boolean isLocationConsumed = false;
							if (GTDUtility
									.isGPSCompletelyOFF(context)) {
									alertDialog = GTDUtility
										.showSimpleAlertWithListener(
												RepairShopsActivity.this,
												getString(R.string.location_services_inactive_title),
												getString(R.string.enable_location_services_message),
												getString(R.string.appointment_cancel_yes),
												getString(R.string.appointment_cancel_no),
												new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														// Settings are opened for a result, so
														// onActivityResult can reload shops when the user
														// returns.
														showLocationSettings();
														alertDialog.cancel();
													}
												}, new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														alertDialog.cancel();
													}
												});
								isLocationConsumed = true;
							}

							return isLocationConsumed;
						}
					});

			googleMap.setOnMapClickListener(new OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					// A tap on empty map resets the tracked shop markers to the plain pin; the
					// current-location marker has no Shop and is left alone.
					Shop markerShop;
					if (prevMarker != null) {
						markerShop = markerList.get(prevMarker);
						if (markerShop != null) {
							prevMarker.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_pin_pointer));
						}
					}
					if (currMarker != null) {
						markerShop = markerList.get(currMarker);
						if (markerShop != null) {
							currMarker.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.map_pin_pointer));
						}
						prevMarker = null;
					}
				}
			});
			googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					// Clicks on shop markers are consumed, replacing the default centring and
					// bubble with the handling below; the current-location marker has no Shop,
					// returns false and gets the map's default behaviour.
					boolean consumed = false;
					Shop markerShop = markerList.get(marker);
					if (markerShop != null) {
						// The previous selection is kept so its icon can be reset, except when the
						// same marker is clicked twice in a row.
						prevMarker = currMarker;
						currMarker = marker;
						currMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.map_pin_pointer_selected));
						markerShop = markerList.get(prevMarker);
						if (markerShop != null
								&& !prevMarker.equals(currMarker)) {

							prevMarker
									.setIcon(BitmapDescriptorFactory
											.fromResource(R.drawable.map_pin_pointer));
						}
						markerShop = markerList.get(currMarker);
						if (markerShop != null) {
							LatLng latlngShop = new LatLng(
									markerShop.getLat(), markerShop.getLon());
							googleMap
									.animateCamera(CameraUpdateFactory
											.newLatLng(latlngShop));
							currMarker.showInfoWindow();
							findViewById(R.id.btnRedoSearch).setVisibility(
									View.GONE);
							// The camera animation just started is not a user move, so the flag is
							// cleared to keep the redo button hidden.
							isMapTouchedByUser = false;
						}
						consumed = true;
					}
					return consumed;
				}
			});
		}
		// The list or map becomes visible before any data arrives; results fill it later through
		// refreshList.
		toggleViewType(isMapView);
		// With location services off and nothing loaded, the user is asked to open settings;
		// declining searches around the US centre instead.
		if (GTDUtility.isGPSCompletelyOFF(context)
				&& mShops.size() == 0) {
			alertDialog = GTDUtility.showSimpleAlertWithListener(this,
					getString(R.string.location_services_inactive_title),
					getString(R.string.enable_location_services_message),
					getString(R.string.appointment_cancel_yes),
					getString(R.string.appointment_cancel_no),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							showLocationSettings();
							alertDialog.cancel();
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							alertDialog.cancel();
							setUSCenterAsLocation();
							reSearch();
						}
					});
		} else {
			// Otherwise loading starts right away behind a progress dialog.
			showProgress(this, getString(R.string.shops_msg_loading));
			startLoadingRepairShops();
		}

		findViewById(R.id.rlBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Any hideBack extra, whatever its value, hides the back control and makes onBackPressed
		// do nothing.
		if (getIntent() != null)
			hideBack = getIntent().hasExtra("hideBack");

		if (hideBack)
			findViewById(R.id.rlBack).setVisibility(View.GONE);
		else
			((TextView) findViewById(R.id.btnLeft))
					.setText(getString(R.string.button_back));
		findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeType(v);
			}
		});

		findViewById(R.id.btnRedoSearch).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						hidePopupWindow();
						if (!GTDUtility.isNetworkAvailable(context)) {
							GTDUtility
									.showSimpleAlert(
											context,
											getString(R.string.no_network_title),
											getString(R.string.no_network_message),
											getString(R.string.alert_close));
						} else {
							// A redo search starts a fresh first page: ten shops, paging allowed
							// again, and a camera fit for the new results.
							animateMap = true;
							shopCount = RepairShopsActivity.MAX_MARKERS;
							noMoreShops = false;
							GTDUtility.saveMetrics(getString(R.string.pm_mapviewredosearchbuttonclicked));
							updateList = true;
							// The visible map centre becomes both the global search origin and the
							// user location, so distances in the new results are measured from
							// that point rather than from the device.
							refreshLocationforSearch();
							Location loc = new Location("");
							LatLng latLng = googleMap.getProjection()
									.getVisibleRegion().latLngBounds.getCenter();
							loc.setLatitude(latLng.latitude);
							loc.setLongitude(latLng.longitude);
							setUserLocation(loc);
							GlobalVariables.setUserLocation(
									RepairShopsActivity.this, loc);
							reSearch();
						}

					}
				});
	}

	private void hidePopupWindow() {
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	private void startLoadingRepairShops() {

		// Connecting leads to onConnected, which requests location updates; the first fix or a
		// connection failure then starts the fetch.
		if (!mLocationClient.isConnected() || !mLocationClient.isConnecting()) {
			mLocationClient.connect();
		}
		if (mShops.size() == 0) {
			showProgress(this, getString(R.string.shops_msg_loading));
			// If no shops have arrived after 15000 ms, the progress dialog is dropped and a fetch
			// runs with whatever currLat and currLon hold, so the screen does not wait forever for
			// a location fix.
			idleTimer = new CountDownTimer(15000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					hideProgress();
					if (mShops.size() == 0) {
						reSearch();
					}
				}
			};
			idleTimer.start();
		} else if (idleTimer != null)
			idleTimer.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOCATION:

			// Back from the location settings screen: if location is now available the fix-based
			// load starts, otherwise the search runs around the US centre.
			if (!GTDUtility.isGPSCompletelyOFF(context))
				startLoadingRepairShops();
			else {
				setUSCenterAsLocation();
				reSearch();
			}
			break;

		default:
			break;
		}
	}

	private void showLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	@Override
	public void onBackPressed() {
		// When the back control is hidden, the hardware back key is ignored too.
		if (!hideBack)
			super.onBackPressed();
	}

	/**
	 * Public with a View parameter so it can serve as a click handler; the list is refreshed while
	 * updateList still holds its value, and only then is it cleared.
	 */
	public void changeType(View view) {
		toggleViewType(!isMapView);
		refreshList();
		updateList = false;
	}

	@Override
	protected void showProgress(Activity rootActivity, String message) {
		// Any dialog already showing is closed first, so repeated calls never stack dialogs.
		hideProgress();

		progress = new ProgressDialog(rootActivity, R.style.ProgressTheme);
		// A failure to show the dialog is swallowed.
		try {
			if (progress != null) {
				progress.setMessage(message);
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();
			}
		} catch (Exception exp) {

		}
	}

	@Override
	protected void hideProgress() {
		try {
			if (progress != null && progress.isShowing()) {
				progress.cancel();
			}
		} catch (Exception e) {
			Log.d("error", e.getMessage());
		}

		// progress is always cleared, so the next showProgress builds a new dialog.
		progress = null;
	}

	/**
	 * Unlike the location path, this fetches straight away from the current globals and ignores
	 * restartSearch.
	 */
	private void reSearch() {
		showProgress(this, getString(R.string.shops_msg_loading));
		fetchShopsFromParse();
	}

	// Toggle view between list and map.
	private void toggleViewType(boolean isMap) {
		isMapView = isMap;
		hidePopupWindow();
		if (isMapView) {
			// Each switch records a view-load metric and sets the right-hand button to name the
			// other view.
			GTDUtility.saveMetrics(getString(R.string.pm_shopsmapviewload));
			((Button) findViewById(R.id.btnRight))
					.setText(getString(R.string.button_list));
			findViewById(R.id.mapShops).setVisibility(View.VISIBLE);
			findViewById(R.id.listShops).setVisibility(View.GONE);
		} else {
			GTDUtility.saveMetrics(getString(R.string.pm_shopslistviewload));
			((Button) findViewById(R.id.btnRight))
					.setText(getString(R.string.button_map));
			findViewById(R.id.mapShops).setVisibility(View.GONE);
			findViewById(R.id.listShops).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btnRedoSearch).setVisibility(View.GONE);
	}

    private void showYelp(){
        findViewById(R.id.imgYelp).setVisibility(View.VISIBLE);
    }

    private void hideYelp(){
        findViewById(R.id.imgYelp).setVisibility(View.GONE);
    }


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The search falls back to the US centre; restartSearch keeps this from fetching again if
		// a location fix already started one.
		setUSCenterAsLocation();

		if (!restartSearch) {
			restartSearch = true;
			showProgress(this, getString(R.string.shops_msg_loading));
			fetchShopsFromParse();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are only requested while no shops are loaded, so reconnecting after results
		// exist does not move the search.
		if (mShops == null || mShops.size() <= 0) {// should have latest location
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient,
					mLocationRequest,
					this); // LocationListener
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("Suspended:", String.valueOf(cause));

	}

	private void setUSCenterAsLocation() {
		GlobalVariables.currLat = LATITUDE_US_CENTER;
		GlobalVariables.currLon = LONGITUDE_US_CENTER;

		// mUserLocation is left unchanged, so getUserLocation reports the US centre only if no
		// location was stored before.
		Location loc = new Location("US");
		loc.setLatitude(GlobalVariables.currLat);
		loc.setLongitude(GlobalVariables.currLon);
		GlobalVariables.setUserLocation(RepairShopsActivity.this, loc);
	}

	private void refreshList() {
		findViewById(R.id.noShopFoundText).setVisibility(View.GONE);
		// In list view the fragment gets the new list, then is told to reload fully on a first
		// page (shopCount equal to MAX_MARKERS) or whenever updateList is set; e.g. after one
		// 'more shops' tap shopCount is 20 and the flag follows updateList.
		if (!isMapView) {
			if (getFragmentManager().findFragmentById(R.id.listShops) != null) {
				((ShopListFragment) getFragmentManager().findFragmentById(
						R.id.listShops)).setShopList(mShops, GlobalVariables.showYelp, noMoreShops,
						false);

				findViewById(R.id.btnRedoSearch).setVisibility(View.GONE);
				boolean refreshFlag = shopCount == MAX_MARKERS ? true
						: updateList;
				// An empty result shows the no-shops text, which was hidden at the top of this
				// method.
				if (mShops.size() == 0)
					findViewById(R.id.noShopFoundText).setVisibility(
							View.VISIBLE);
				((ShopListFragment) getFragmentManager().findFragmentById(
						R.id.listShops)).refreshList(
						noMoreShops, refreshFlag);
			}
		} else
			refreshMap();

	}

	private void refreshMap() {
		// Every refresh rebuilds all markers; the map and markerList are cleared together so
		// Marker keys from earlier refreshes do not remain in markerList.
		int size = mShops.size();

		try {
			googleMap.clear();
			markerList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The azure current-location marker has a title, which is how the info window adapter and
		// click listeners tell it apart from shop markers.
		Marker currLocMarker = googleMap.addMarker(new MarkerOptions()
				.flat(false)
				.position(
						new LatLng(getUserLocation().getLatitude(),
								getUserLocation().getLongitude()))
				.title(getString(R.string.shops_current_search_location)));
		currLocMarker.setIcon(BitmapDescriptorFactory
				.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));

		// Shops are added from the last list entry back to the first.
		for (int i = size - 1; i >= 0; i--) {
			Shop shop = mShops.get(i);
			Marker marker = googleMap
					.addMarker(new MarkerOptions()
							.flat(false)
							.position(
									new LatLng(shop.getLat(), shop.getLon())));
			markerList.put(marker, shop);

			marker.setVisible(true);
			marker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_pointer));
		}

		// The camera is fitted once per search: animateMap is cleared here and set again by
		// onCreate, redo search and getMoreShops. With shops, it animates to bounds holding every
		// shop plus the user location with 60 px padding, following the zoom-to-9 animation
		// started just before; with no shops it jumps to the global origin.
		if (mapLoaded && animateMap) {
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(9));
			Log.d(RepairShopsActivity.class.getSimpleName(),
					"Map is animated.");
			animateMap = false;
			LatLngBounds.Builder bc = new LatLngBounds.Builder();
			if (markerList.size() > 0) {
				for (Marker marker : markerList.keySet()) {
					bc.include(marker.getPosition());
				}
				bc.include(new LatLng(getUserLocation().getLatitude(),
						getUserLocation().getLongitude()));
				LatLngBounds bounds = bc.build();
				int padding = 60; // offset from edges of the map in pixels
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
						bounds, padding);
				googleMap.animateCamera(cu);
			} else
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
						GlobalVariables.currLat, GlobalVariables.currLon)));

		}
		// The redrawn markers match the current search, so the redo button and the touch flag are
		// reset.
		findViewById(R.id.btnRedoSearch).setVisibility(View.GONE);
		if (isMapTouchedByUser)
			isMapTouchedByUser = false;
	}

	@Override
	public void onLocationChanged(Location loc) {
		// The fix becomes the search origin; a fetch starts only if no search was started before.
		GlobalVariables.currLat = loc.getLatitude();
		GlobalVariables.currLon = loc.getLongitude();
		setUserLocation(loc);
		if (!restartSearch) {
			restartSearch = true;
			showProgress(this, getString(R.string.shops_msg_loading));
			fetchShopsFromParse();
		}
		// Disconnecting after the first fix stops further updates, so the search origin stays
		// where it was found.
		mLocationClient.disconnect();

	}

	private void refreshLocationforSearch() {
		// The centre of the visible map region becomes the global search origin.
		LatLng latLng = googleMap.getProjection().getVisibleRegion().latLngBounds
				.getCenter();
		GlobalVariables.currLat = latLng.latitude;
		GlobalVariables.currLon = latLng.longitude;
	}

	public Location getUserLocation() {
		Location location;
		// With no location yet, falls back to the US centre, so callers never get null.
		if (mUserLocation == null) {
			location = new Location("");
			location.setLatitude(LATITUDE_US_CENTER);
			location.setLongitude(LONGITUDE_US_CENTER);
		} else {
			location = mUserLocation;
		}
		return location;
	}

	/**
	 * Stores the location both here and in GlobalVariables, where fetchShopsFromParse reads it to
	 * compute each shop's distance.
	 */
	public void setUserLocation(Location userLocation) {
		this.mUserLocation = userLocation;
		GlobalVariables.setUserLocation(this, userLocation);
	}

	// Get More Shops
	public void getMoreShops(View view) {
		// Each tap asks the server again for a longer list, e.g. 10 then 20; the reply replaces
		// mShops rather than adding to it, and once fewer shops than asked come back, noMoreShops
		// blocks further taps until a redo search.
		if (!noMoreShops) {
			animateMap = true;
			shopCount += MAX_MARKERS;
			showProgress(this, getString(R.string.shops_msg_loading));
			fetchShopsFromParse();
		}
	}

	private void fetchShopsFromParse() {
		// Without network, an alert is shown and the progress dialog closed, leaving mShops
		// unchanged.
		if (!GTDUtility.isNetworkAvailable(this)) {
			GTDUtility.showSimpleAlert(this,
					getString(R.string.no_network_title),
					getString(R.string.no_network_message),
					getString(R.string.alert_close));

			hideProgress();
		} else {
			// The request carries the search origin, the number of shops wanted and mDistance as
			// the distance filter.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(getString(R.string.pf_shop_latitude_key),
					GlobalVariables.currLat);
			params.put(getString(R.string.pf_shop_longitude_key),
					GlobalVariables.currLon);
			params.put(getString(R.string.pf_requestednumberofshops),
					shopCount);
			params.put(getString(R.string.pf_distance_filter_key), mDistance);

			ParseCloud.callFunctionInBackground(
					getString(R.string.pf_get_shops_method), params,
					new FunctionCallback<List<ParseObject>>() {
						@Override
						public void done(List<ParseObject> shops, ParseException e) {
							// On a server error the old shops stay in place and are redrawn by
							// refreshList below.
							if (e != null) {

								GTDUtility
										.showSimpleAlert(
												RepairShopsActivity.this,
												getString(R.string.error),
												getString(R.string.server_error),
												getString(R.string.alert_button_ok));
							} else if (shops != null && shops.size() > 0) {

                                mShops.clear();
                                int size = shops.size();
                                // A reply shorter than requested marks the end of paging, e.g. 7
                                // shops returned for 10 requested.
                                if (size < shopCount)
                                    noMoreShops = true;
                                for (int i = 0; i < size; i++) {
                                    ParseObject shopObj = shops.get(i);
                                    float[] results = new float[2];

                                    Shop shop = Shop.createFromParseObject(RepairShopsActivity.this,shopObj);
                                    LatLng loc = GlobalVariables
                                            .getUserLocation(RepairShopsActivity.this);
                                    if (loc != null) {
                                        Location.distanceBetween(loc.latitude,
                                                loc.longitude, shop.getLat(),
                                                shop.getLon(), results);
                                        // distanceBetween puts metres in results[0]; multiplying
                                        // by 0.000621371 converts to miles, e.g. 1609 m gives
                                        // about 1.0 mi.
                                        shop.setDistance(results[0] * 0.000621371f);
                                    }

                                    mShops.add(shop);

                                }
                                if (mShops.size() > 0) {
                                    // Shops are sorted with ShopDistanceComparator only when a
                                    // user location exists; otherwise the server's order is kept.
                                    if (GlobalVariables
                                            .getUserLocation(RepairShopsActivity.this) != null)
                                        Collections.sort(mShops,
                                                new ShopDistanceComparator());
                                } else {
                                    GTDUtility.showSimpleAlert(
                                            RepairShopsActivity.this,
                                            getString(R.string.error),
                                            getString(R.string.shops_no_shops),
                                            getString(R.string.alert_button_ok));
                                    findViewById(R.id.btnRedoSearch).setVisibility(
                                            View.GONE);
                                }

                            } else {
                                // An empty or null reply clears the old results, so the list and
                                // map show none.
                                mShops.clear();
                                GTDUtility.showSimpleAlert(
                                        RepairShopsActivity.this,
                                        getString(R.string.error),
                                        getString(R.string.shops_no_shops),
                                        getString(R.string.alert_button_ok));
                                findViewById(R.id.btnRedoSearch).setVisibility(
                                        View.GONE);
                            }

                            // Every reply, success or error, refreshes the current view and closes
                            // the progress dialog.
                            refreshList();
							hideProgress();
						}
					});
		}
	}

	public void shopListClicked(View view) {
		// List rows carry their Shop in the view tag.
		GlobalVariables.currentShop = (Shop) view.getTag();
		goNext();
	}

	private void goNext() {
		if (GlobalVariables.currentShop != null) {
			GlobalVariables.currLat = getUserLocation().getLatitude();
			GlobalVariables.currLon = getUserLocation().getLongitude();

			Intent intent = new Intent(this,RepairShopDetailsActivity.class);

			// The preferred shop is reloaded before comparing; a matching object id, ignoring
			// case, opens the preferred shop screen instead of the general details screen.
			GlobalVariables.getPreferredShop(RepairShopsActivity.this);

			if (GlobalVariables.preferredShop != null
					&& GlobalVariables.preferredShop.getObjectIDStr() != null
					&& GlobalVariables.preferredShop.getObjectIDStr()
							.equalsIgnoreCase(
									GlobalVariables.currentShop.getObjectIDStr())) {
				intent = new Intent(RepairShopsActivity.this,PreferredShopInfoAtivity.class);
			}
			// settingAppointment is added only when this screen was not itself opened with an
			// isFrom extra; isFrom is always set for the next screen.
			if (getIntent() == null || !getIntent().hasExtra("isFrom"))
				intent.putExtra("settingAppointment", true);

            intent.putExtra("isFrom", RepairShopDetailsActivity.class.getName());
			startActivity(intent);

		}
	}

	@Override
	public void onUpdateMapAfterUserInteraction() {
		// Called when the user touches the map; the next camera change then shows the redo-search
		// button.
		isMapTouchedByUser = true;
	}

	private void initImageLoader() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// The memory cache gets an eighth of the app's memory class, converted from megabytes to
		// bytes: 64 gives 8 MB (8388608 bytes), and the FIFO cache limit is that minus 1000000
		// bytes, 7388608. Integer division rounds down, e.g. 60 gives 7 MB.
		int memClass = am.getMemoryClass();
		final int usualCacheSizeMultiplier = 8;
		int memoryCacheSize = (memClass / usualCacheSizeMultiplier) * 1024 * 1024;

		// Five loader threads at reduced priority; LIFO order loads the most recently requested
		// image first, and only one size of each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(memoryCacheSize)
				.memoryCache(
						new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);

	}
}
