/*
 * Holds string keys for nearby-search code and extends SPIndexConst, so anything that implements
 * it sees both sets. The PREF_NS_ values are long pref_ns_ names, while the POI_ and AD_ values
 * are one- to three-letter codes such as "d", the key SPPOIMoreInfoPane reads from a result with
 * optString. Most AD_ codes begin with "l", so any new code has to stay distinct from "li", "lb",
 * "lg", "lw", "lad", "ld" and "lm".
 */
package com.galvonex.lab.ar;

public interface SPNearbyConst extends SPIndexConst
{
	public static final String PREF_NS_NODE_ID = "pref_ns_node_id";
	public static final String PREF_NS_LOCATION = "pref_ns_location";
	public static final String PREF_NS_TRANSIENT_LOCATION = "pref_ns_transient_location";
	
	public static final String POI_DISTANCE = "d";
	public static final String POI_ADDRESS = "ad";
	
	public static final String POI_ASPECT = "aa";

	public static final String AD_AR_INFOWIN_STYLE = "li";
	public static final String AD_LIST_BG_COLOR = "lb";
	public static final String AD_LIST_BG_PICTURE = "lg";
	public static final String AD_LIST_NAME_TEXT_NORMAL_COLOR = "lw";
	public static final String AD_LIST_DESC_TEXT_NORMAL_COLOR = "lad";
	public static final String AD_LIST_DIST_TEXT_NORMAL_COLOR = "ld";
	public static final String AD_MAP_MARKER_ICON = "lm";
	
	public static final String PREF_NS_TRANSIENT_NOTE = "pref_ns_transient_note";
	
	public static final String PREF_NS_RESULT = "pref_ns_result";
	public static final String PREF_NS_SCOPE = "pref_ns_scope";
	public static final String PREF_NS_SELECTED_INDEX = "pref_ns_selected_index";
	
	public static final String PREF_NS_LOCATION_TYPE = "pref_ns_location_type";
	
}
