/*
 * Extends the JSON adapter with one extra item kept outside the paged array, so it affects neither
 * sorting nor page counts. Its distance and bearing are filled in by running it alone through
 * makeItems, in the constructor and again on each refresh.
 */
package com.galvonex.lab.ar.adapter;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter contains {@link JSONArray} for all items.
 */
public class SPJSONExtraAdapter extends SPJSONAdapter implements SPExtraAdapter<JSONObject>
{
	private JSONObject extraItem;
	private String extraTemplate;
	
	public SPJSONExtraAdapter(JSONArray items, GeoPoint userLocation, String orderField, boolean calcBearing, boolean calcDistance, int numPerPage, JSONObject extraItem, String extraTemplate) {
		super(items, userLocation, orderField, calcBearing, calcDistance, numPerPage);
		
		this.extraItem = extraItem;
		this.extraTemplate = extraTemplate;
		
		if (calcBearing || calcDistance)
		{
			// The item is wrapped in a one-element array because makeItems takes arrays; unsorted
			// and with reuse false, it comes back as a copy tagged RECORD_ID 0.
			JSONArray cheatArray = new JSONArray();
			cheatArray.put(this.extraItem);
			// makeItems works on a copy, so take the updated item back
			this.extraItem = makeItems(cheatArray, getUserLocation(), getOrderField(), calcBearing, calcDistance, false, false).optJSONObject(0);
		}
	}
	
	@Override
	public void refresh(boolean calcBearing, boolean calcDistance, boolean forceSort) {
		super.refresh(calcBearing, calcDistance, forceSort);
		// Unlike the constructor, this reruns makeItems even when both flags are false, in which
		// case the copy keeps its stored distance and bearing; reuse keeps its RECORD_ID.
		JSONArray cheatArray = new JSONArray();
		cheatArray.put(this.extraItem);
		this.extraItem = makeItems(cheatArray, getUserLocation(), getOrderField(), calcBearing, calcDistance, false, true).optJSONObject(0);
	}
	
	@Override
	public String getExtraTemplate() {
		return extraTemplate;
	}
	
	@Override
	public JSONObject getExtraItem() {
		return this.extraItem;
	}
}
