/*
 * Asks a server for a route between two points and turns the reply into an SPRoad.
 * startRouteSearch stores both ends on the singleton before starting, because setQueryString reads
 * them when the request is built; getRoad, getResult and getResultTotal then read the route array
 * of the last result.
 */
package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.SPServiceManager;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPRoad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Singleton search of a route between two points, asked of the AP server unless another
 * URL is set.
 *
 * Query: q=route&from=lat,lng&to=lat,lng. Reply: {"ResultSet": {"name": .., "description": ..,
 * "route": [[lng, lat], ...]}}, the points in travel order, longitude first.
 */
public class SPRouteSearch extends SPJSONSearch {

	public static final String RESULT_SET = "ResultSet";
	public static final String ATTRIB_ROUTE = "route";

	private static SPRouteSearch mInstance = new SPRouteSearch();

	private SPLatLng mFrom;
	private SPLatLng mTo;

	private SPRouteSearch() {
		setCacheEnabled(false);
	}

	public static SPRouteSearch getInstance() {
		return mInstance;
	}

	@Override
	protected String getSearchUrl() {
		// A URL set on the search wins; with none, the request goes to the AP server.
		String url = super.getSearchUrl();
		return (url == null) ? SPServiceManager.getInstance().getAPServerUrl() : url;
	}

	@Override
	protected void setQueryString(SPLatLng ll) {
		// Latitude comes first here: from (35.0, 139.0) gives "from=35.0,139.0", while the reply
		// lists each point longitude first.
		setQueryString("q=route&from=" + mFrom.lat + "," + mFrom.lng
				+ "&to=" + mTo.lat + "," + mTo.lng);
	}

	/**
	 * The road of the last result; empty when there is none.
	 */
	public SPRoad getRoad() {
		SPRoad road = new SPRoad();
		JSONObject json = getResultJson();
		JSONArray route = getResult();
		if (json == null || route == null)
			return road;
		road.name = json.optString("name");
		road.description = json.optString("description");
		road.route = new double[route.length()][];
		for (int i = 0; i < route.length(); i++) {
			JSONArray p = route.optJSONArray(i);
			// Each point is copied as given, longitude at index 0 and latitude at 1; a missing
			// number becomes NaN through optDouble.
			road.route[i] = new double[] { p.optDouble(0), p.optDouble(1) };
		}
		return road;
	}

	@Override
	protected JSONArray getResult() {
		JSONObject json = getResultJson();
		return (json == null) ? null : json.optJSONArray(ATTRIB_ROUTE);
	}

	@Override
	public JSONObject getResultByIndex(int childId) {
		return null;
	}

	@Override
	protected int getResultTotal() {
		JSONArray route = getResult();
		// The total is the number of route points, 0 without a result.
		return (route == null) ? 0 : route.length();
	}

	@Override
	protected int getCurrPageTotal() {
		return 1;
	}

	@Override
	protected String getResultJSONObjectTag() {
		return RESULT_SET;
	}

	public static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {
		public SearchingDialogImpl(Context context) {
			super(context);
		}

		public void startRouteSearch(SPLatLng from, SPLatLng to) {
			mInstance.mFrom = from;
			mInstance.mTo = to;
			startSearch(mInstance);
		}

		@Override
		public void startAfterSuccess() {
			if (callback != null)
				callback.searchReturned();
		}
	}
}
