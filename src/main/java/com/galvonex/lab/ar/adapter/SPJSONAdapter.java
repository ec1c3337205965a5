/*
 * Holds a JSON array of points of interest and adds to each object its distance and bearing from
 * the user's location, optionally sorting by a numeric field. The constructor and refresh both go
 * through makeItems, which works on a copy and then replaces the stored array. The constructor
 * tags each object with its original index, and refresh keeps those tags. The page count is
 * derived from the array length and the per-page count, and sortIndices orders outside index lists
 * by the same field.
 */
package com.galvonex.lab.ar.adapter;

import com.galvonex.lab.ar.SPARDisplay;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter contains {@link JSONArray} for all items.
 */
public class SPJSONAdapter extends SPBaseAdapter<JSONArray, JSONObject> implements SPBaseAdapter.PageBinder<JSONArray>
{
	private static final String TAG = SPJSONAdapter.class.getSimpleName();
    
    private JSONArray items;
	private GeoPoint userLocation;
	private int numPerPage;
	
	/** A field used to identify the item. */
	public static final String RECORD_ID = "_rid";

	/**
	 * Numeric field used for sorting; null or empty keeps the input order.
	 */
	private String orderField;
	
	public SPJSONAdapter(JSONArray items, GeoPoint userLocation, String orderField, boolean calcBearing, boolean calcDistance, int numPerPage) {
		this.items = makeItems(items, userLocation, orderField, calcBearing, calcDistance, true, false);
		this.userLocation = userLocation;
		this.numPerPage = numPerPage;
		this.orderField = orderField;
	}
	
	public void refresh(boolean calcBearing, boolean calcDistance, boolean forceSort) {
		// reuse is true so the RECORD_ID values set by the constructor stay; with forceSort false
		// the current order is kept.
		this.items = makeItems(this.items, this.userLocation, this.orderField, calcBearing, calcDistance, forceSort, true);
	}
	
	public String getOrderField() {
		return this.orderField;
	}
	
	public static JSONArray makeItems(JSONArray items, GeoPoint userLocation, final String orderField, boolean calcBearing, boolean calcDistance, boolean forceSort, boolean reuse)
	{
		try {
			// Copying through the string form keeps edits off the caller's array; if parsing
			// fails, the original array is modified instead.
			items = new JSONArray(items.toString());
		}
		catch (JSONException ex) {
			//ignore
		}
		int count = items.length();
		SPLatLng ll1 = SPLatLng.fromGeoPoint(userLocation);
		List<JSONObject> alItems = new ArrayList<JSONObject>();
		for (int i = 0; i < count; i++)
		{
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			
			// the configured orderField must be double field
			double itemLatitude = item.optDouble(SPARDisplay.POI_LAT);
			double itemLongitude = item.optDouble(SPARDisplay.POI_LNG);
			SPLatLng ll2 = new SPLatLng(itemLatitude, itemLongitude);
			// Each value is either recomputed from the user location or read back from the item,
			// where a missing field reads as NaN.
			double distance = calcDistance ? SPUtil.distance(ll1, ll2) : item.optDouble(SPARDisplay.POI_DISTANCE);
			double bearing = calcBearing ? SPUtil.bearing(ll1.toGeoPoint(), ll2.toGeoPoint()) : item.optDouble(SPARDisplay.POI_ASPECT);
			
			try {
				// RECORD_ID is the position in the input array, skipped non-object entries
				// included, so it survives sorting: items with distances 300 and 120 sorted by
				// distance come out as 120, 300 with ids 1 and 0.
				if (!reuse)
					item.put(SPJSONAdapter.RECORD_ID, i);
				item.put(SPARDisplay.POI_DISTANCE, distance);
				item.put(SPARDisplay.POI_ASPECT, bearing);
    		} catch (JSONException ex) {
    		}
    		
			if (forceSort) {
				alItems.add(item);
			}
		}
		
		if (forceSort && (orderField != null) && (orderField.length() > 0))
		{
			Collections.sort(alItems, new Comparator<JSONObject>(){
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble(orderField), b.optDouble(orderField));
				}
			});
		}
		// The sorted list is used only when forceSort collected something, and non-object entries
		// are dropped then; otherwise the updated copy is returned in its original order.
		return alItems.size() > 0 ? new JSONArray(alItems) : items;
	}
	
	public void sortIndices(ArrayList<Integer> indices) {
		Collections.sort(indices, new Comparator<Integer>(){
			@Override
			public int compare(Integer a, Integer b) {
				JSONObject c = items.optJSONObject(a);
				JSONObject d = items.optJSONObject(b);
				// Indices outside the array, or pointing at a non-object, compare as equal.
				return ((c != null) && (d != null)) ? Double.compare(c.optDouble(orderField), d.optDouble(orderField)) : 0;
			}
		});
	}
	
	@Override
	public JSONArray getAllItems(){
		return this.items;
	}

	@Override
	public void setAllItems(JSONArray items){
		this.items = items;
	}

	@Override
	public JSONObject getItem(int which) {
		return this.items.optJSONObject(which);
	}
	
	@Override
	public GeoPoint getUserLocation() {
		return this.userLocation;
	}

	@Override
	public void setUserLocation(GeoPoint loc) {
		this.userLocation = loc;
	}

	@Override
	public boolean isOrdered() {
		return true;
	}
	
	@Override
	public int getMaxPage() {
		// A count of zero puts everything on one page; otherwise 25 items at 10 per page give
		// ceil(2.5) = 3, and an empty array gives 0.
		return (this.numPerPage == 0) ? 1 : (int)Math.ceil((double) this.items.length() / this.numPerPage);
	}
	
	@Override
	public int getNumPerPage() {
		return this.numPerPage;
	}
	
	@Override
	public void setPageItems(JSONArray items, int page) {
	}
}
