/*
 * Runs the nearby search and serves its results as list rows, and keeps enough in preferences to
 * rebuild an interrupted session. A lazily created shared instance is configured from the global
 * config, and setQueryString adds location, paging, distance, style, version and language
 * parameters to mChainState for one request. postCheck saves the raw reply, location type and
 * transient location, and when a config flag is set it recomputes distance and bearing for each
 * point, sorts by distance and trims to the page size. restore reads the same preferences back.
 * Rows are served in pages of ten.
 */
package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPNearbyConst;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.sys.SPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPNearbySearch extends SPIndexSearch implements SPNearbyConst,
        SPJSONSearch.SimpleListAdapterItems {
    private static final String TAG = SPNearbySearch.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOCAL_LOGD = false;

    /**
     * Zero or less means the page size comes from the pref_search_amount preference instead.
     */
    protected int mParamPageSize;
    private float mParamDistance;
    
    protected static SPNearbySearch mInstance;

    /**
     * Each flag is read as a "not" option and then inverted, so a missing config key turns the
     * behaviour on, for example location required and empty params chopped.
     */
    protected SPNearbySearch() {
        JSONObject jconf = SPEnv.getInstance().getGlobalConfig();
        
        /* location not required */
        setLocationRequired(!jconf.optBoolean("nearby_search_location_not_required"));

        /* search cache enabled */
        setCacheEnabled(jconf.optBoolean("nearby_search_cache_enabled"));

        /* follow OAuth */
        followOAuth(jconf.optString("search_oauth_follows", null));

        /* not chop empty params */
        chopEmptyParams(!jconf.optBoolean("nearby_search_not_chop_empty"));

        /* location not restricted */
        setLocationRestricted(!jconf.optBoolean("nearby_search_location_not_restricted"));
        
        mSearchVersion = jconf.optString("nearby_search_apply_version");
    }

    /**
     * The nested dialog class reads mInstance directly, so this must run before any of its
     * searches start.
     */
    public static SPNearbySearch getInstance() {
        if (mInstance == null)
            mInstance = new SPNearbySearch();
        return mInstance;
    }

    public String getSearchNodeId() {
        return SPConfig.getPreferenceString(getContext(),
                "pref_ns_node_id");
    }

    public void setSearchNodeData(String nodeId, String nodeScope) {
        // A null node id leaves the stored node id unchanged and only resets the scope to "N"; a
        // null scope with a node id also defaults to "N".
        if (nodeId != null) {
            if (nodeScope == null)
                nodeScope = "N";
            SPConfig
                    .setPreferenceString(getContext(), "pref_ns_node_id", nodeId);
            SPConfig.setPreferenceString(getContext(), "pref_ns_scope",
                    nodeScope);
        } else {
            SPConfig.setPreferenceString(getContext(), "pref_ns_scope", "N");
        }
    }

    public void setFilter(float radius, int pageSize) {
        mParamDistance = radius;
        mParamPageSize = pageSize;
    }

    public int getParamPageSize() {
        return mParamPageSize;
    }

    @Override
    protected void setQueryString(SPLatLng searchLatLng) {
        // Records the chain's next position before the parameters are added, so setNext(rollback)
        // below can restore it once the query string is built.
        int rollback = mChainState.getNext();

        Context context = getContext();
        mChainState.set(mChainState.getNext(), LAT, String.valueOf(searchLatLng.lat), false);
        mChainState.set(mChainState.getNext(), LNG, String.valueOf(searchLatLng.lng), false);
        mChainState.set(mChainState.getNext(), "page", "1", false);
        mChainState.set(mChainState.getNext(), PAGE_SIZE, 
                String.valueOf((mParamPageSize > 0) ? mParamPageSize : 
                        SPConfig.getPreferenceInt(context, "pref_search_amount")), false);
        mChainState.set(mChainState.getNext(), DISTANCE, String.valueOf(mParamDistance), false);
        mChainState.set(mChainState.getNext(), "style", "2", false);
        mChainState.set(mChainState.getNext(), "sv", mSearchVersion, false);
        // The language parameter is left out only when the global config sets
        // search_without_language_param.
        if (!SPEnv.getInstance().getGlobalConfig().optBoolean("search_without_language_param"))
            mChainState.set(mChainState.getNext(), "lang", SPEnv.localeString, false);

        String queryString = getExtraQueryString();
        // An extra query string set by the caller is merged into the chain last, so it can replace
        // the parameters above.
        if (queryString != null) {
            mChainState.findReplace(queryString, true, false); 
        }

        setQueryString(mChainState.getHttpQueryString());
        mChainState.setNext(rollback);

        /* save this value to restore after incomplete session */
        SPConfig.setPreferenceString(getContext(), "pref_ns_location",
                searchLatLng.lat + "," + searchLatLng.lng);
    }

    public int getMaxPage() {
        // Assumes ten items per page, for example a total of 25 gives ceil(2.5) = 3 pages.
        return (int) Math.ceil(getCurrPageTotal() / 10.0);
    }

    public List<Map<String, String>> getListItems(int pageNum,
            String... columns) {
        JSONArray result = getResult();
        if (result == null)
            return null;
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        // Page 0 means all rows. Page n covers indices 10(n-1) up to but not including min(10n,
        // length), for example page 3 of 25 results is indices 20 to 24.
        int i = (pageNum == 0) ? 0 : (10 * (pageNum - 1));
        int last = (pageNum == 0) ? result.length() : Math.min(i
                + 10, result.length());
        for (; i < last; i++) {
            Map<String, String> item = new HashMap<String, String>();
            JSONObject info = result.optJSONObject(i);
            // A non-object entry still adds an empty map, so row positions stay aligned with
            // result indices.
            if (info != null) {
                for (String key : columns) {
                    item.put(key, info.optString(key));
                }
            }
            resultList.add(item);
        }
        return resultList;
    }

    @Override
    public List<Map<String, String>> getSimpleAdapterItems(int pageNum) throws JSONException {
        JSONArray result = getResult();
        if (result == null)
            return null;
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        int i = (pageNum == 0) ? 0 : (10 * (pageNum - 1));
        int last = (pageNum == 0) ? result.length() : Math.min(i
                + 10, result.length());
        String[] columns = simpleSearchListItemColumns;
        for (; i < last; i++) {
        	Map<String, String> item = new HashMap<String, String>();
            // Unlike getListItems, a missing entry or a missing u1 or ad key throws JSONException
            // here.
            JSONObject info = result.getJSONObject(i);
            // The first column holds the result index itself, so a selected row can be mapped back
            // to getResult.
            item.put(columns[0], String.valueOf(i));
            item.put(columns[1], info.getString("u1"));
            item.put(columns[2], info.getString("ad"));
            double d = info.optDouble("d");
            // A non-numeric "d" is shown as text: literal backslash-n sequences become newlines
            // and '%' is doubled, so String.format gives the text back unchanged. A numeric d is
            // rounded to the nearest whole number, for example 123.6 becomes 124.
            String refred = Double.isNaN(d) ? 			
        	String.format(info.getString("d").replace("\\n", "\n").replace("%", "%%"))
        	: SPUtil.distanceTextUnit((int) (0.5 + d));
            item.put(columns[3], refred);
            resultList.add(item);
        }
        return resultList;
    }

    private int mSelectedIndex;

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Persisted so restore can bring back the selection after an incomplete session.
        SPConfig.setPreferenceInt(getContext(), "pref_ns_selected_index",
                index);
        mSelectedIndex = index;
    }

    public void restore() {
        Context context = getContext();
        String result = SPConfig.getPreferenceString(context, "pref_ns_result");
        String location = SPConfig.getPreferenceString(context,
                "pref_ns_location");
        String tNote = SPConfig.getPreferenceString(context,
                "pref_ns_transient_note");
        int locType = SPConfig.getPreferenceInt(context,
                "pref_ns_location_type");
        mSelectedIndex = SPConfig.getPreferenceInt(context,
                "pref_ns_selected_index");

        // Rebuilds the result from the reply text saved by postCheck.
        parseData(result);

        // Expects the "lat,lng" value written by setQueryString; a missing value or one without a
        // comma fails here.
        String[] latlng = location.split(",");
        setLocation(new SPLatLng(Double.valueOf(latlng[0]),
                Double.valueOf(latlng[1])));

        location = SPConfig.getPreferenceString(context,
                "pref_ns_transient_location");
        // postCheck writes an empty string when there is no transient location, so that case is
        // skipped.
        if (location != null && location.length() > 0) {
            latlng = location.split(",");
            setTransientLocation(
                    new SPLatLng(Double.valueOf(latlng[0]),
                            Double.valueOf(latlng[1])), tNote);
        }
    }

    public static class SearchingDialogImpl extends
            SPJSONSearch.SearchingDialogImpl {
        public SearchingDialogImpl(Context context) {
            super(context);
        }

        public void startNearbySearch() {
            // Defaults to clearing, as the one-argument overload allows either choice.
            startNearbySearch(true);
        }

        public void startNearbySearch(boolean clear) {
            startSearch(SPNearbySearch.mInstance, clear);
        }

        public void setSearchNodeData(String nodeId, String nodeScope) {
            SPNearbySearch.mInstance
                    .setSearchNodeData(nodeId, nodeScope);
        }
        
        @Override
        public void startAfterSuccess() {
            /* clear the temporary query string */
            if (SPNearbySearch.mInstance.getExtraQueryString() != null)
                SPNearbySearch.mInstance.setExtraQueryString(null);
            if (callback != null && callback.searchReturned()) {
            }
        }

        @Override
        public void doAfterResponseDialog(int code) {
            // Notifies the callback after the response dialog too, so it hears of failures as well
            // as successes.
            if (callback != null)
                callback.searchReturned();
        }
    }

    @Override
    protected int postCheck() {
        /* save information to restore an incomplete session */
        SPConfig.setPreferenceString(getContext(),
                "pref_ns_result", getResultText());
        SPConfig.setPreferenceInt(getContext(),
                "pref_ns_location_type", getLocationType());
        SPConfig.setPreferenceString(getContext(),
                "pref_ns_transient_note", getTransientNote());
        SPLatLng tLatLng = getTransientLocation();
        SPConfig.setPreferenceString(
                getContext(),
                "pref_ns_transient_location",
                (tLatLng == null) ? "" : tLatLng.lat + "," +
                tLatLng.lng);

        // When enabled, distance "d" and bearing "aa" are recomputed from the current location to
        // each point's "la"/"lo", replacing any values the reply carried.
        if (SPEnv.getInstance().getGlobalConfig().optBoolean("nearby_search_post_calculate_data")) {
            JSONArray array = getResult();
            int total = array.length();
            SPLatLng currentLatLng = getLocation();
            List<JSONObject> result = 
                    new ArrayList<JSONObject>();
            for (int i = 0; i < total; ++i) {
                JSONObject poi = array.optJSONObject(i);
                if (poi != null) {
                    double poi_lat = poi.optDouble("la");
                    double poi_lng = poi.optDouble("lo");
                    SPLatLng poiLatLng = new SPLatLng(poi_lat, poi_lng);
                    double distance = SPUtil.distance(currentLatLng, poiLatLng);
                    double aspect = SPUtil.bearing(currentLatLng.toGeoPoint(),
                            poiLatLng.toGeoPoint());
                    try {
                        poi.put("d", distance);
                        poi.put("aa", aspect);
                    } catch (JSONException e) {

                    }
                    result.add(poi);
                }
            }
            // Sorts nearest first; Double.compare also orders points whose distance could not be
            // computed.
            Collections.sort(result, new Comparator<JSONObject>() {
                public int compare(JSONObject jobj1, JSONObject jobj2) {
                    double d1 = jobj1.optDouble("d");
                    double d2 = jobj2.optDouble("d");
                    return Double.compare(d1, d2);
                }
            });
            try {
                int resultSize = result.size();
                // Here only exactly zero falls back to the preference, and a maxSize of zero or
                // less skips trimming; for example 40 points with a page size of 25 keep the
                // nearest 25.
                int maxSize = (mParamPageSize == 0) ? SPConfig.getPreferenceInt(
                        getContext(), "pref_search_amount") : mParamPageSize;
                if (maxSize > 0 && resultSize > maxSize) {
                    result = result.subList(0, maxSize);
                }
                // tR and Result are overwritten with the trimmed count and list, so later
                // getResult calls see the sorted rows.
                getResultJson().put("tR", result.size());
                getResultJson().put("Result", new JSONArray(result));
            } catch (JSONException e) {
            }
        }
        return -100;
    }
}
