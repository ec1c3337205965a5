/*
 * Base for AR display implementations: it holds the Android context and the SPConfiguration passed
 * at construction and exposes them through getters. resumeAction and pauseAction are empty hooks
 * that subclasses may override. Its public constants give the column names used to read POI
 * records, each taken from the global config with a short built-in fallback.
 */
package com.galvonex.lab.ar;

import android.content.Context;

abstract public class SPARDisplay {

	public static final String AD_AR_INFOWIN_STYLE = "li";
	/**
	 * Static finals are computed once, when the class is first loaded, so SPEnv's instance and
	 * global config must be ready by then. A config value of length zero selects the fallback;
	 * otherwise the configured string is used as it is.
	 */
	public static final String POI_ASPECT = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_aspect_column").length() == 0) ? "aa" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_aspect_column");
	public static final String POI_DISTANCE = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_distance_column").length() == 0) ? "d" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_distance_column");
	public static final String POI_ADDRESS = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_address_column").length() == 0) ? "ad" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_address_column");
	public static final String POI_UID = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_uid_column").length() == 0) ? "u" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_uid_column");
	public static final String POI_NAME = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_name_column").length() == 0) ? "u1" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_name_column");
	public static final String POI_LAT = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_latitude_column").length() == 0) ? "la" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_latitude_column");
	public static final String POI_LNG = (SPEnv.getInstance().getGlobalConfig().optString("ar_poi_longitude_column").length() == 0) ? "lo" : SPEnv.getInstance().getGlobalConfig().optString("ar_poi_longitude_column");


	protected interface ArConfiguration {
		public SPConfiguration getArDisplayConfiguration();
	}

	protected Context mContext;
	protected SPConfiguration mConfig;

	protected SPARDisplay(Context context, SPConfiguration config) {
		mContext = context;
		mConfig = config;
	}

	public Context getContext() {
		return mContext;
	}

	public SPConfiguration getConfiguration() {
		return mConfig;
	}

	public void resumeAction() {
	}

	public void pauseAction() {
	}
}
