/*
 * Holds the string keys used for intent extras, saved preferences and Parse fields, plus the
 * integer workflow identifiers. Some keys serve two stores: APPOINTMENT_DATE names both the Parse
 * field read by Appointment and the preference read by GlobalVariables.getExistingAppointmentDate,
 * so renaming it affects both.
 */
package com.solbedor.gtdsmaacoandroid.util;

public class AppConstants {
	
	public static final String YEAR_MAKE_MODEL = "yearMakeModel";
	public static final String SETTING_APPOINTMENT = "settingAppointment";
	public static final String REPAIR_STATUS = "findPreferredForTrackRepair";
	public static final String VEHICLE_ID = "vehicleId";
	public static final String WORK_FLOW = "workFlow";
	/**
	 * Workflow ids run from 1 to 6, and -1 means none. Although written in hex they are not bit
	 * flags: 0x3 equals 0x1 | 0x2, so compare them only with ==.
	 */
	public final static int NO_WF = -1;
	public final static int FIX_MY_CAR_WF = 0x1;
	public final static int FIND_CENTER_WF = 0x2;
	public final static int TRACK_REPAIR_STATUS_WF = 0x3;
	public final static int PREF_SHOP_WF = 0x4;
	public final static int FIX_MY_CAR_TO_DAMAGE_VIEWER_WF = 0x5;
	public final static int APPOINTMENT_SHOP_WF = 0x6;
	public static final String IS_FROM_WELCOME = "isFromWelcome";
	public static final String IS_FIRST_TIME = "isFirstTime";
	
	public static final int GRANT_LOCATION = 100;
	public static final String SHOP = "globalShop";
	public static final String STYLE_MODEL = "styleModel";
	public static final String IS_FROM_KEY = "isFrom";
	public static final String IS_FROM_VEHICLE = "isFromSelectVehicle";
	public static final String IS_BACK_FROM_VIEWER = "isBackFromViewer";
	public static final String GET_APPOINTMENTS = "getAppointments";
	public static final String IS_EDMUND_CALL = "isEdmundCall";
	/**
	 * Preference keys for the stored user position; GlobalVariables writes and reads them through
	 * SharedPrefUtil's double helpers, which keep the values as text.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	
	public static final String JSON_RESPONSE = "jsonResponse";
	public static final String STR_UTF_8 = "UTF-8";
	public static final String APPOINTMENT_DATE = "appointmentDate";
	public static final String SHOWING_PROGRESS = "showingProgress";
	public static final String RE_INIT = "reinit";
	public static final String MAKE = "make";
	public static final String MODEL = "model";
	public static final String YEAR = "year";
	public static final String PATH = "path";
	
	public static final String STR_IMAGE_URL = "imageUrl";
	public static final String STR_IMAGE_INDEX = "imageIndex";
	public static final String STR_POSITION = "position";
	
	public static final String STR_HOLIDAYS_LIST = "holidaysList";
	public static final String STR_SELECTED_COUNTRY_ID = "SelectedCountryID";
	public static final String STYLE = "style";
	public static final String ENABLE_PAINT_MODE = "enablePaintMode";
	public static final String EXIT_APP = "exitApp";
	public static final String BODY_STYLE_CODE = "bodyStyleCode";
	public static final String PRE_WORK_FLOW = "preWorkFlow";
	public static final String IS_BACK = "isBack";
	public static final String HIDE_BACK = "hideBack";
}
