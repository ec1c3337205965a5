/*
 * Stores and reads app settings in Android SharedPreferences, mostly through static helpers that
 * each open the file named "SP_SOGO" and save every value with its own synchronous commit. Typed
 * getters fall back to 0, false or null when a key is absent, and a generic pair dispatches on a
 * Class token instead. initPreference seeds the search, location, navigation and feedback keys
 * from fixed numbers, device orientation support and the global JSON config held by SPEnv. An
 * instance wraps a Context so getLat and getLongt can read the stored coordinates, but those two
 * read the file named by mPreferenceName, which setPreferenceName must assign first.
 */
package com.galvonex.lab.ar.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvonex.lab.ar.SPEnv;

import org.json.JSONObject;

public class SPConfig {

	private static final String TAG = SPConfig.class.getSimpleName();

	public static final String PREF_NAME = SPEnv.appPreferenceName;
	/**
	 * Same literal that every static helper passes to getSharedPreferences, while PREF_NAME names
	 * the file that getLat and getLongt read.
	 */
	public static final String PREFERENCE_NAME = "SP_SOGO";
	public static final String PREF_KEY = "pref_chain_state";
	
	public static final int PREF_LOCATE_TYPE_AUTO = 1;
	public static final int PREF_LOCATE_TYPE_MANU = 3;

	public static final int PREF_SEARCH_TYPE_LIST = 0;
	public static final int PREF_SEARCH_TYPE_CAMERA = 1;
	public static final int PREF_SEARCH_TYPE_MAP = 2;

	public static final int PREF_NAVI_TYPE_CAMERA = 0;
	public static final int PREF_NAVI_TYPE_MAP = 1;

	/**
	 * Factor and offset for arrangeValueToReal: a seekbar position p maps to (p + 5) * 0.1, so
	 * position 25 gives about 3.0, the range initPreference stores.
	 */
	public static final float ARRANGE_MULT = 0.1f;
	public static final int ARRANGE_ADD = 5;

	/**
	 * Offset for amountValueToReal: position 20 maps to 30, matching the pair of defaults in
	 * initPreference.
	 */
	public static final int AMOUNT_ADD = 10;

	private static final boolean LOCAL_LOGD = false;

	private Context mContext;
	/**
	 * Static, so all instances share one name; it is assigned only in setPreferenceName and stays
	 * null until then.
	 */
	private static String mPreferenceName;

	public SPConfig(Context c) {
		mContext = c;
	}

	/**
	 * The Context argument is not used; the name always comes from SPEnv.appPreferenceName through
	 * PREF_NAME.
	 */
	public static void setPreferenceName(Context c) {
		mPreferenceName = PREF_NAME;
	}

	
	/**
	 * Latitude and longitude go through two separate edits, each committed on its own, so the pair
	 * is not written as one unit; lot is stored under the longitude key.
	 */
	public static void saveLocPreference(Context context, float lat, float lot) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		settings.edit().putFloat(PREF_LOCATE_LAT, (float)lat).commit();
		settings.edit().putFloat(PREF_LOCATE_LNG, (float)lot).commit();
	}
		
	/**
	 * Delegates with the Context given to the constructor.
	 */
	public void saveLocPreference(float lat, float lot) {
		
		saveLocPreference(mContext, lat, lot);
	}
	

	/**
	 * Dispatches on the primitive Class token, such as int.class rather than Integer.class, and
	 * casts value to the matching wrapper, so a mismatched value throws ClassCastException and any
	 * other type stores nothing. A null value for String.class throws NullPointerException from
	 * toString.
	 */
	public static void setPreference(Context context, String key, Object value,
			Class<?> type) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		if (type.equals(int.class)) {
			settings.edit().putInt(key, (Integer) value).commit();
		} else if (type.equals(float.class)) {
			settings.edit().putFloat(key, (Float) value).commit();
		} else if (type.equals(String.class)) {
			settings.edit().putString(key, value.toString()).commit();
		} else if (type.equals(boolean.class)) {
			settings.edit().putBoolean(key, (Boolean) value).commit();
		} else if (type.equals(long.class)) {
			settings.edit().putLong(key, (Long) value).commit();
		}
	}

	/**
	 * Mirrors setPreference, with defaults 0, 0.0f, empty string and false for absent keys; an
	 * unrecognised type returns null, so callers must cast the result to the wrapper type.
	 */
	public static Object getPreference(Context context, String key, Class<?> type) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		Object result = null;
		if (type.equals(int.class)) {
			result = settings.getInt(key, 0);
		} else if (type.equals(float.class)) {
			result = settings.getFloat(key, 0.0f);
		} else if (type.equals(String.class)) {
			result = settings.getString(key, "");
		} else if (type.equals(boolean.class)) {
			result = settings.getBoolean(key, false);
		} else if (type.equals(long.class)) {
			result = settings.getLong(key, 0);
		}
		return result;
	}

	/**
	 * Returns the commit result, which is false when the write to storage fails; commit blocks the
	 * calling thread until the write finishes.
	 */
	public static boolean setPreferenceInt(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		return settings.edit().putInt(key, (int) value).commit();
	}

	/**
	 * An absent key reads as 0, which for PREF_NAVIGATION_TYPE equals the camera option.
	 */
	public static int getPreferenceInt(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		int result = settings.getInt(key, 0);
		return result;
	}

	public static boolean setPreferenceLong(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		return settings.edit().putLong(key, value).commit();
		
	}

	public static long getPreferenceLong(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		long result = settings.getLong(key, 0);
		return result;
	}

	public static boolean setPreferenceFloat(Context context, String key, float value) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		return settings.edit().putFloat(key, (float) value).commit();
	}

	public static float getPreferenceFloat(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		float result = settings.getFloat(key, 0);
		return result;
	}

	public static boolean setPreferenceString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		return settings.edit().putString(key, (String) value).commit();
	}
	
	/**
	 * Unlike getPreference with String.class, an absent key yields null here rather than an empty
	 * string.
	 */
	public static String getPreferenceString(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", 0);
		String result = settings.getString(key, null);
		
		return result;
	}

	/**
	 * Reads PREF_LOCATE_LAT from the file named by mPreferenceName, which is the file
	 * saveLocPreference writes only when that name equals "SP_SOGO"; an absent key reads as 0.
	 */
	public float getLat() {
		SharedPreferences settings = mContext.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
		float lat = settings.getFloat(PREF_LOCATE_LAT, 0);
		return lat;
	}
	
	/**
	 * Same as getLat but for PREF_LOCATE_LNG; the local named lat holds the longitude.
	 */
	public float getLongt() {
		SharedPreferences settings = mContext.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
		float lat = settings.getFloat(PREF_LOCATE_LNG, 0);
		return lat;
	}
	
	/**
	 * MODE_PRIVATE equals the 0 mode the other helpers pass, so all of them open the same file the
	 * same way.
	 */
	public static boolean setPreferenceBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", Context.MODE_PRIVATE);
		return settings.edit().putBoolean(key, (Boolean) value).commit();
	}
	
	public static boolean getPreferenceBoolean(Context context, String key) {
		return getPreferenceBoolean(context, key, false);
	}
	
	/**
	 * defValue is returned only when the key has never been stored.
	 */
	public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences("SP_SOGO", Context.MODE_PRIVATE);
		boolean result = settings.getBoolean(key, defValue);
		
		return result;
	}
	
	/**
	 * Position 10 gives (10 + 5) * 0.1 = 1.5, and position 0 gives the smallest value, 0.5.
	 */
	public static float arrangeValueToReal(int progressvalue) {

		float floatvalue = (float) progressvalue + SPConfig.ARRANGE_ADD;
		return floatvalue * SPConfig.ARRANGE_MULT;
	}

	/**
	 * Position 0 gives 10, and each further step adds one.
	 */
	public static int amountValueToReal(int progressvalue) {

		return progressvalue + SPConfig.AMOUNT_ADD;
	}
	

	/**
	 * Overwrites every key it writes on each call, so running it again discards user changes to
	 * those keys. getGlobalConfig must return a non-null object, or the first optBoolean call
	 * throws after the earlier defaults are already stored.
	 */
	public static void initPreference(Context context) {

		JSONObject config = SPEnv.getInstance().getGlobalConfig();
		
		// Default values for search amount and map range seekbar.
		setPreferenceInt(context, PREF_SEARCH_AMOUNT_POSITION, 20);
		// Positions are stored alongside the derived real values below: amount position 20 gives
		// 30, and range position 25 gives 3.0.
		setPreferenceInt(context, PREF_SEARCH_RANGE_POSITION, 25);
		
		setPreferenceInt(context, PREF_SEARCH_AMOUNT, 30);
		setPreferenceFloat(context, PREF_SEARCH_RANGE, 3);
		
		// Default values for home tab: default to auto location
		setPreferenceInt(context, PREF_LOCATE_TYPE, SPConfig.PREF_LOCATE_TYPE_AUTO);

		// Default values for result tab: camera view if orientation is supported, else list view
		setPreferenceInt(context, PREF_SEARCH_TYPE, SPEnv.isOrientationSupported() ? SPConfig.PREF_SEARCH_TYPE_CAMERA : SPConfig.PREF_SEARCH_TYPE_LIST);
		
		// The flags are checked in list, camera, map order, so when several are true the last one
		// wins; list and map both true leaves map. optBoolean gives false for a missing key, which
		// keeps the orientation-based default.
		if (config.optBoolean("pref_search_type_list"))
			setPreferenceInt(context, PREF_SEARCH_TYPE, SPConfig.PREF_SEARCH_TYPE_LIST);
		if (config.optBoolean("pref_search_type_camera"))
			setPreferenceInt(context, PREF_SEARCH_TYPE, SPConfig.PREF_SEARCH_TYPE_CAMERA);
		if (config.optBoolean("pref_search_type_map"))
			setPreferenceInt(context, PREF_SEARCH_TYPE, SPConfig.PREF_SEARCH_TYPE_MAP);
		
		setPreferenceBoolean(context, PREF_SEARCH_RESULT_ALERT, true);
		setPreferenceBoolean(context, PREF_SEARCH_KEYWORD_HINT, config.optBoolean("pref_search_keyword_hint_enabled"));
		
		// Without orientation support the key is left as it was, and if it was never stored
		// getPreferenceInt reads 0, the camera option.
		if (SPEnv.isOrientationSupported()) {
			setPreferenceInt(context, PREF_NAVIGATION_TYPE, PREF_NAVI_TYPE_CAMERA);
		}
		
		setPreferenceBoolean(context, PREF_FAVORITE_NODE, config.optBoolean("pref_favorite_node_enabled"));
		setPreferenceBoolean(context, PREF_FAVORITE_ROOT, config.optBoolean("pref_favorite_root_enabled"));
		
		// Stored inverted: a reminder enabled in config means the stop flag is false.
		setPreferenceBoolean(context, PREF_MAIN_STOP_REMIND_FEEDBACK, !config.optBoolean("pref_main_remind_feedback_enabled"));
	}

	// Home Tab
	public static final String PREF_LOCATE_TYPE = "pref_locate_type";
	
	/**
	 * Written by saveLocPreference and read by getLat and getLongt.
	 */
	public static final String PREF_LOCATE_LAT = "pref_locate_lat";
	public static final String PREF_LOCATE_LNG = "pref_locate_lng";
	public static final String PREF_LOCATE_COUNTY = "pref_locate_county"; // city
	public static final String PREF_LOCATE_TOWN = "pref_locate_town"; // area
	public static final String PREF_SEARCH_AMOUNT = "pref_search_amount";
	public static final String PREF_SEARCH_AMOUNT_POSITION = "pref_search_amount_position";
	/**
	 * Holds a float from arrangeValueToReal, while the position key that follows it holds an int.
	 */
	public static final String PREF_SEARCH_RANGE = "pref_search_range";
	public static final String PREF_SEARCH_RANGE_POSITION = "pref_search_range_position";
	public static final String PREF_LOCALE_ID = "pref_locale_id";
	public static final String PREF_SEARCH_TYPE = "pref_search_type";
	public static final String PREF_MAIN_CHAIN_NO = "pref_main_chain_no";
	public static final String PREF_MAIN_SERV_ID = "pref_main_serv_id";
	public static final String PREF_MAIN_BGCOLOR = "pref_main_bgcolor";
	public static final String PREF_MAIN_FTCOLOR = "pref_main_ftcolor";
	public static final String PREF_MAIN_INFO_STYLE = "pref_main_info_style";
	public static final String PREF_SUB_SERV_TYPE = "pref_sub_serv_type";
	public static final String PREF_SUB_SERV_ID = "pref_sub_serv_id";

	/**
	 * initPreference writes none of these keys, so until a caller stores them they read back as
	 * the helpers' defaults.
	 */
	public static final String PREF_C2DM_STATUS = "pref_c2dm_status";
	public static final String PREF_C2DM_ID_NEW = "pref_c2dm_id_new";
	public static final String PREF_C2DM_ID_OLD = "pref_c2dm_id_old";
	public static final String PREF_C2DM_ERROR_MSG = "pref_c2dm_error_msg";
	public static final String PREF_C2DM_SWITCHER = "pref_c2dm_switcher";
	public static final String PREF_C2DM_SEX = "pref_c2dm_sex";
	public static final String PREF_C2DM_COUNTY = "pref_c2dm_county";
	public static final String PREF_C2DM_YEARS = "pref_c2dm_years";
	public static final String PREF_C2DM_PREFER = "pref_c2dm_prefer";
	public static final String PREF_C2DM_PRE_PAYLOAD_MESSAGE = "pref_c2dm_pre_payload_message";
	public static final String PREF_C2DM_NOT_FIRST_SETUP = "pref_c2dm_not_first_setup";


	public static final String PREF_AREA_SELECTED = "pref_area_selected";
	public static final String PREF_AREA_CCTLD = "pref_area_cctld";
	public static final String PREF_AREA_CHECK_NO = "pref_area_check_no";
	public static final String PREF_MAIN_CHECK_NO = "pref_main_check_no";
	public static final String PREF_MAIN_HAS_INDEX = "pref_main_has_index";
	public static final String PREF_DEVICE_MODEL = "pref_device_model";
	public static final String PREF_DEVICE_MODEL_PHONE = "phone";
	public static final String PREF_DEVICE_MODEL_TABLET = "pad";

	public static final String PREF_WIDGET_NODE_ID = "pref_widget_node_id";
	public static final String PREF_WIDGET_SEARCH_TYPE = "pref_widget_search_type";
	public static final String PREF_WIDGET_SEARCH_CATEGORY_NAME = "pref_widget_search_category_name";

	/**
	 * The only key in this group that initPreference seeds; the counter beside it starts absent
	 * and reads 0.
	 */
	public static final String PREF_MAIN_STOP_REMIND_FEEDBACK = "pref_main_stop_remind_feedback";
	public static final String PREF_MAIN_REMIND_FEEDBACK_COUNTER = "pref_main_remind_feedback_counter";

	// Search Tab
	public static final String PREF_SEARCH_RESULT_ALERT = "pref_search_result_alert";
	public static final String PREF_SEARCH_KEYWORD_HINT = "pref_search_keyword_hint";
	
	/**
	 * initPreference only ever writes PREF_NAVI_TYPE_CAMERA to this key.
	 */
	public static final String PREF_NAVIGATION_TYPE = "pref_navigation_type";
	
	public static final String PREF_SAVED_APPVER = "saved_appver";

	/**
	 * Both flags are copied in initPreference from the config entries ending in _enabled, with
	 * false when an entry is missing.
	 */
	public static final String PREF_FAVORITE_NODE = "pref_favorite_node";
	public static final String PREF_FAVORITE_ROOT = "pref_favorite_root";

	public static final String PREF_ACTION_URI = "pref_action_uri";
	public static final String PREF_ACTION_TAKEN_COUNT = "pref_action_taken_count";
	
	public static final String PREF_SERVICE_UPDATETIME = "pref_service_updatetime";
	public static final String PREF_SERVICE_ICON_UPDATETIME = "pref_service_icon_updatetime";
	public static final String PREF_SERVICE_UPDATE_INFO = "pref_service_update_info";
	public static final String PREF_SERVICE_LAST_UPDATETIME = "pref_service_last_updatetime";
	
	public static final String PREF_OAUTH_ID = "pref_oauth_id";

}
