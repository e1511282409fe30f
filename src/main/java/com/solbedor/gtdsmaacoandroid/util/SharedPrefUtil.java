/*
 * Reads and writes app settings in one private SharedPreferences file named after the package,
 * committing each write synchronously before returning. Type-specific helpers cover strings,
 * numbers and booleans. Doubles are kept as text, and string lists as a size entry plus one
 * indexed entry per element. Missing keys read back as fixed defaults: null for strings and
 * doubles, Integer.MIN_VALUE for ints, false for booleans and an empty list for lists.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SharedPrefUtil {

	public static final String AMAZON_ACCESS_KEY = "amazonAccessKey";
	public static final String AMAZON_SECRET_KEY = "amazonSecretKey";
	public static final String AMAZON_BUCKET_NAME = "amazonBucketName";
	public static final String VIN_DETAILS = "vinDetails";
	public static final String ORG_ID = "orgID";
	public static final String SUPPRESSED_VEHICLE_MAKES = "suppressedVehicleMakes";
	public static final String CURRENT_SHOP = "currentShop";
	public static final String APP_STARTED = "isAppStarted";
	public static final String NGP_USERNAME = "ngpUsername";
	public static final String NGP_PASSWORD = "ngpPassword";
	public static final String INSURER_EMAIL = "insurerEmail";
	public static final String INSURER_PHONE = "insurerPhone";
	public static final String APP_PASSWORD = "appPassword";
	public static final String APP_TOKEN = "appToken";
    public static final String SERVICE_URL = "serviceURL";
    public static final String AUTOSOURCE_API_VERSION = "autosourceAPIVersion";
    public static final String SHOP_SEARCH_FLOW = "shopSearch";
    public static final String PARSE_APPOINTMENT = "parseAppointment";
	public static final String APPOINTMENT_EXISTS = "appointmentExists";
	public static final String PARSE_APPOINTMENT_EXISTS = "parseAppointmentExists";

    /**
     * Removes every key in the file, including stored lists and coordinates.
     */
    public static void clearPreferences(Context context) {
		SharedPreferences pref = getSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Each entry is stored by its runtime type. Double and Float become float, and Long and
	 * Integer become int, so a Long of 5000000000 is narrowed to 705032704. Any other type,
	 * booleans included, is skipped.
	 */
	public static void putValues(Context mContext,
			HashMap<String, Object> values) {

		SharedPreferences pref = getSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();

		Set<String> keys = values.keySet();

		for (String key : keys) {

			Object obj = values.get(key);

			if (obj instanceof String) {
				editor.putString(key, (String) obj);
			} else if (obj instanceof Double || obj instanceof Float) {
				editor.putFloat(key, ((Number) obj).floatValue());
			} else if (obj instanceof Long || obj instanceof Integer) {
				editor.putInt(key, ((Number) obj).intValue());
			}
		}

		editor.commit();
	}

	private static void genericPutValues(Context mContext, String key, Object o) {
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// A null value deletes the key, so passing a null String through putValues clears that
		// setting.
		if (o == null) {
			editor.remove(key);
		} else if (o instanceof String) {
			editor.putString(key, (String)o);
		} else if (o instanceof Double || o instanceof Float) {
			editor.putFloat(key, (Float)o);
		} else if (o instanceof Long || o instanceof Integer) {
			editor.putInt(key, (Integer)o);
		} else if (o instanceof Boolean) {
			editor.putBoolean(key, (Boolean)o);
		}

		editor.commit();
	}

	/**
	 * Writes "key:size" and then "key[0]", "key[1]" and so on; for key "makes" and ["A","B"] that
	 * gives makes:size=2, makes[0]=A and makes[1]=B. Entries past a shorter new list stay in the
	 * file but are never read, because getValues stops at the stored size.
	 */
	private static void genericPutArrayValues(Context mContext, String key, List<String> arr) {
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The size goes out through the Integer overload with its own commit, before the element
		// writes are committed.
		putValues(mContext, key + ":size", arr.size());
		int i = 0;
		for (String element : arr) {
			editor.putString(key + "[" + i + "]", element);
			i++;
		}

		editor.commit();
	}

	/**
	 * Same effect as putStringValues; both delegate to genericPutValues.
	 */
	public static void putValues(Context mContext, String key, String o) {
		genericPutValues(mContext, key, o);
	}
	
	public static void putStringValues(Context mContext, String key, String o) {
		genericPutValues(mContext, key, o);
	}

	public static void putListValues(Context mContext, String key, List<String> o) {
		genericPutArrayValues(mContext, key, o);
	}
	
	/**
	 * A missing size reads as 0 and gives an empty list; a missing element reads as an empty
	 * string.
	 */
	public static List<String> getValues(Context mContext, String key) {
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		int size = pref.getInt(key + ":size", 0);
		List<String> valuesArr = new ArrayList<String>();

		for (int i = 0; i < size; i++) {
			valuesArr.add(pref.getString(key + "[" + i + "]", ""));
		}
		return valuesArr;
	}

	public static void putValues(Context mContext, String key, Float o) {
		genericPutValues(mContext, key, o);
	}

	public static void putValues(Context mContext, String key, Integer o) {
		genericPutValues(mContext, key, o);
	}

	public static void putValues(Context mContext, String key, Boolean o) {
		genericPutValues(mContext, key, o);
	}

	public static String getStringValue(Context mContext, String key) {
		SharedPreferences pref = getSharedPreferences(mContext);
		return pref.getString(key, null);
	}

	/**
	 * Integer.MIN_VALUE marks an absent key, so callers can tell it apart from a stored 0.
	 */
	public static int getIntValue(Context mContext, String key) {
		SharedPreferences pref = getSharedPreferences(mContext);
		return pref.getInt(key, Integer.MIN_VALUE);
	}

	/**
	 * Returns false both for an absent key and for a stored false.
	 */
	public static Boolean getBooleanValue(Context mContext, String key) {
		SharedPreferences pref = getSharedPreferences(mContext);
		return pref.getBoolean(key, false);
	}

	public static SharedPreferences getSharedPreferences(Context mContext) {
		SharedPreferences pref;
		pref = mContext.getSharedPreferences(mContext.getPackageName(),
				Context.MODE_PRIVATE);
		return pref;
	}
	/**
	 * Same effect as passing null to a putValues overload.
	 */
	public static void putValueNull(Context mContext, String key) {
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Reads the text written by putDoubleValue; an absent, empty or non-numeric value yields null
	 * instead of throwing.
	 */
	public static Double getDoubleValue(Context mContext, String key) {
		Double d = null;

		SharedPreferences pref = getSharedPreferences(mContext);
		String s = pref.getString(key, null);
		if (s != null && !s.isEmpty()) {
			try {
				d = Double.parseDouble(s);
			} catch (Exception e) {
			}
		}

		return d;
	}

	/**
	 * SharedPreferences has no double type, so the value is written with String.valueOf to keep
	 * full precision; null removes the key.
	 */
	public static void putDoubleValue(Context mContext, String key, Double d) {
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		if (d == null) {
			editor.remove(key);
		} else {
			editor.putString(key, String.valueOf(d));
		}

		editor.commit();
	}
}
