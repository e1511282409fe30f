/*
 * Holds process-wide state in static fields that screens share instead of passing it through
 * intents. It also wraps SharedPrefUtil for values that must outlive the process: the preferred
 * shop and the owner data as Gson JSON under string-resource keys, the appointment date, and the
 * user's position as two doubles stored as text. Static fields reset when the process restarts, so
 * anything needed after that must be reloaded from preferences.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.content.Context;
import android.location.Location;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.dao.Appointment;
import com.solbedor.gtdsmaacoandroid.dao.RepairOrderDTO;
import com.solbedor.gtdsmaacoandroid.dao.RepairStatus;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GlobalVariables {

	/**
	 * Set by ShopListFragment.showDetails together with currLat and currLon just before the
	 * details activity starts.
	 */
	public static Shop currentShop;
	public static Shop preferredShop;
	public static RepairStatus currRepairStatus;
	public static double currLat;
	public static double currLon;
	public static int screenWidth;
	public static String playStoreVersion; 
	public static boolean showYelp = false;
	public static List<RepairOrderDTO> repairOrdersList = new ArrayList<RepairOrderDTO>();
	public static String appToken;
	public static String zalbeRoToken;
	public static List<String> suppressedVehicleMakes = new ArrayList<String>();

    public static Date selectedDate;
    public static String selectedTime;
    public static int selectedMonth = 0;
    public static int currentMonth = 0;

    public static String accessibilitiesText;
    public static String contactSupportText;
    public static String insurerEmail;
    public static String insurerPhone;
    public static String orgID;
    public static String ngpUsername;
    public static String ngpPassword;
	/**
	 * volatile, so a write from a background thread is seen by the UI thread without extra
	 * locking.
	 */
	public static volatile ParseObject parseAppointment;
    public static String awId;

    public static String amazonAccessKey;
    public static String amazonSecretKey;
    public static String amazonBucketName;
    public static String amazonEndpoint;
    public static String appPassword;
    public static String serviceURL;
    public static String autosourceAPIVersion;
    public static boolean isBackFromViewer;
	public static final String INTENT_NOTIFY = "notify";
	public static final String NOTIFY_TIME = "notifyTime";
	public static final String NOTIFY_TIME_STR = "notifyTimeStr";
	public static final String NOTIFY_SHOP = "notifyShop";
	public static Appointment appointment;


	/**
	 * Fills preferredShop from preferences instead of returning it; when nothing is stored, the
	 * field keeps its previous value.
	 */
	public static void getPreferredShop(Context context) {
		String pref_str = SharedPrefUtil.getStringValue(context, context.getString(R.string.pf_preferred_shop_class));
		if (pref_str != null) {
			preferredShop = new Gson().fromJson(pref_str, Shop.class);
		}
	}

	public static void setPreferredShop(Context context, Shop shop) {
		SharedPrefUtil.putValues(context, context.getString(R.string.pf_preferred_shop_class), new Gson().toJson(shop));
	}

	public static String getExistingAppointmentDate(Context context) {
		return SharedPrefUtil.getStringValue(context, AppConstants.APPOINTMENT_DATE);
	}
	/**
	 * Returns null when no owner JSON has been saved.
	 */
	public static VehicleOwnerDTO getUserInformation(Context context) {
		VehicleOwnerDTO vehicleOwnerDTO;
		String pref_str = SharedPrefUtil.getStringValue(context, context.getString(R.string.aw_vehicle_owner));
		if (pref_str != null) {
			vehicleOwnerDTO = new Gson().fromJson(pref_str, VehicleOwnerDTO.class);
		} else {
			vehicleOwnerDTO = null;
		}
		return vehicleOwnerDTO;
	}
	/**
	 * Takes JSON that is already serialized, unlike setPreferredShop, which serializes the Shop
	 * itself.
	 */
	public static void setUserInformation(Context context, String vehicleOwnerDTO) {
		SharedPrefUtil.putValues(context, context.getString(R.string.aw_vehicle_owner), vehicleOwnerDTO);
	}

	/**
	 * Both coordinates must be stored and parse as numbers; a missing or unreadable one, or any
	 * exception, yields null.
	 */
	public static LatLng getUserLocation(Context context) {
		LatLng location = null;

		try {
			Double lat = SharedPrefUtil.getDoubleValue(context, AppConstants.LATITUDE);
			Double lon = SharedPrefUtil.getDoubleValue(context, AppConstants.LONGITUDE);
			location = (lat != null && lon != null) ? new LatLng(lat, lon ) : null;
		} catch (Exception e) {
		}
		return location;
	}

	/**
	 * The location must be non-null. Each coordinate is stored as text, so 45.123456789 reads back
	 * unchanged instead of being rounded to float precision.
	 */
	public static void setUserLocation(Context context, Location location) {
		SharedPrefUtil.putDoubleValue(context, AppConstants.LATITUDE, location
				.getLatitude());
		SharedPrefUtil.putDoubleValue(context, AppConstants.LONGITUDE, location
				.getLongitude());

	}

}
