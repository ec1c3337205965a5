/*
 * Geocodes an address or a coordinate pair through the Google Geocoding JSON service and reads
 * county, town, road, street number, formatted address and coordinates out of the reply. One
 * shared instance holds the current inputs: SearchingDialogImpl.startLocationSearch writes the
 * coordinate, the address and the localized street-number suffix into it, then starts the search.
 * setQueryString turns those inputs into the request query, getCode grades the reply's status and
 * first result, and postCheck maps that grade to a return id. The address accessors all go through
 * findRecommendAddressObject, so they read from the same chosen result.
 */
package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class SPLocationSearch extends SPJSONSearch {
	private static final String TAG = SPLocationSearch.class.getSimpleName();
	@SuppressWarnings("unused")
    private static final boolean LOCAL_LOGD = false;

	/**
	 * Keys and values of the geocoding JSON reply; TAG_COUNTY is the component type that getCounty
	 * looks for.
	 */
	public static final String TAG_RESULTS = "results";
    public static final String TAG_ADDRESS_COMMENTS = "address_components";
    public static final String TAG_LONG_NAME = "long_name";
    public static final String TAG_SHORT_NAME = "short_name";
    public static final String TAG_TYPES = "types";
    public static final String TAG_ADDRESS = "address";
    public static final String TAG_STREET_NUMBER = "street_number";
    public static final String TAG_ROUTE = "route";
	public static final String TAG_LOCALITY = "locality";
    public static final String TAG_COUNTY = "administrative_area_level_2";
    public static final String TAG_STREET_ADDRESS = "street_address";
    public static final String TAG_FORMATTED_ADDRESS = "formatted_address";
    public static final String TAG_GEOMETRY = "geometry";
    public static final String TAG_LOCATION = "location";
    public static final String TAG_LAT = "lat";
    public static final String TAG_LNG = "lng";
    public static final String TAG_STATUS = "status";
    public static final String TAG_STATUS_SUCCESS = "OK";
    public static final String TAG_LOCATION_TYPE = "location_type";
    public static final String TAG_LOCATION_TYPE_ROOFTOP = "ROOFTOP";

    /**
     * Grades returned by getCode: exact when the first result's location_type is ROOFTOP, fuzzy
     * for any other location_type, empty when status is OK but results, geometry or location is
     * missing, and error for any other status.
     */
    public static final int CODE_NOT_FOUND = 0;
    public static final int CODE_EXACT = 1;
    public static final int CODE_FUZZY = 2;
    public static final int CODE_EMPTY = 3;   
    public static final int CODE_ERROR = 99;

    /**
     * Bit flags combined by getInputType. INPUT_WITH_ALL is zero, so both inputs present gives 0
     * and both missing gives 1 | 2 = 3.
     */
    public static final int INPUT_WITH_ALL = 0;
    public static final int INPUT_WITHOUT_LATLNG = 1;
    public static final int INPUT_WITHOUT_ADDRESS = 2;
    
    /**
     * Returned by postCheck for the error and not-found grades; responseDialogResId maps it to the
     * not-found message.
     */
    public static final int SEARCH_LOCATION_NOT_FOUND = 100;

    public static final String PARAM_LATLNG = "latlng";
    /**
     * Of these keys, setQueryString only uses PARAM_LATLNG; the address query uses ATTRIB_ADDRESS.
     */
    public static final String PARAM_ADDRESS = "aaddress";
    public static final String PARAM_LAT = "alat";
    public static final String PARAM_LNG = "alongt";

    public static final String RESULT_SET = "ResultSet";
    public static final String ATTRIB_LAT = TAG_LAT;
    public static final String ATTRIB_LNG = "longt";
    public static final String ATTRIB_CODE = "code";
    public static final String ATTRIB_COUNTY = "city";
    public static final String ATTRIB_TOWN = "town";
    public static final String ATTRIB_ROAD = "road";
    public static final String ATTRIB_ADDRESS = "address";
    
    public static final String DEFAULT_CCTLD = "tw";

    /**
     * Created eagerly and never replaced, so every startLocationSearch call overwrites the same
     * input fields.
     */
    private static SPLocationSearch mInstance = new SPLocationSearch();

    /**
     * Null when either coordinates or an address was given to startLocationSearch, and true only
     * when both were null.
     */
    private boolean mLocationRequired;
    private SPLatLng mLatLng;
    private String mAddress;
    /**
     * Localized suffix for getStreetNumber. It is set only in startLocationSearch, so it is still
     * null until the first search has been started.
     */
    private String mAddressUnit;

    private final String mGoogleGeocodingUrl = "http://maps.googleapis.com/maps/api/geocode/json";

    private SPLocationSearch() {
        // Disables the search cache for every geocoding request.
        setCacheEnabled(false);
    }

    public static SPLocationSearch getInstance() { return mInstance; }

    @Override
    protected int getCurrPageTotal() { return 1; }
    @Override
    protected String getResultJSONObjectTag() { return null; }

    @Override
    protected int postCheck() {
        // If there is no reply JSON, getCode returns 10003, which reaches the default branch and
        // is returned unchanged.
        int code = getCode();
        switch (code) {
        case CODE_EMPTY:
        case CODE_EXACT:
        case CODE_FUZZY:
            return 10002;
        case CODE_ERROR:
        case CODE_NOT_FOUND:
            return SEARCH_LOCATION_NOT_FOUND;
        default:
            return 10003;
        }
    }

    public static class SearchingDialogImpl extends
            SPJSONSearch.SearchingDialogImpl {
        public SearchingDialogImpl(Context context) {
            super(context);
            mContext = context;
        }

        private Context mContext;

        public void startLocationSearch(SPLatLng latlng, String utf8addr, boolean suppressed) {
            // These writes go to the shared instance, not to a per-dialog copy, so the last call
            // wins.
            SPLocationSearch.mInstance.mLatLng = latlng;
            SPLocationSearch.mInstance.mAddress = utf8addr;
            // Read here so that getStreetNumber can append it after the reply arrives.
            SPLocationSearch.mInstance.mAddressUnit = mContext.getString(SPEnv.getResourceId(mContext, "string", "location_search_address_unit"));
            // With neither input, the search needs a device location; setQueryString then falls
            // back to the coordinate it is passed.
            if (latlng == null && utf8addr == null) {
                SPLocationSearch.mInstance.setLocationRequired(true);
            } else {
                SPLocationSearch.mInstance.setLocationRequired(false);
            }

            /* suppress the response dialog if requested */
            suppressDialog(suppressed);

            // Must run after the fields above are set, because the query string is built from
            // them.
            startSearch(SPLocationSearch.mInstance);
        }

        @Override
        public void startAfterSuccess() {
            // Reports success to the callback without any further processing of the reply.
            if (callback != null)
                callback.searchReturned();
        }

        @Override
        public void doBeforeResponseDialog(int code) {
            // When the dialog is suppressed the callback is notified here instead; when it is not
            // suppressed this hook does nothing.
            if (isDialogSuppressed()) {
                if (callback != null)
                    callback.searchReturned();
            }
        }
    }

    @Override
    protected int responseDialogResId(int retId) {
        int resId;
        // Only SEARCH_LOCATION_NOT_FOUND has its own message; every other id, including 10003,
        // gets the generic failure string.
        switch (retId) {
        case SEARCH_LOCATION_NOT_FOUND:
            resId = SPEnv.getResourceId(getContext(), "string", "search_dial_response_loc_not_found");
            break;
        default:
            resId = SPEnv.getResourceId(getContext(), "string", "search_dial_response_failed");
            break;
        }
        return resId;
    }

    @Override
    protected String getSearchUrl() {
        return mGoogleGeocodingUrl;
    }

    @Override
    protected JSONArray getResult() {
        return null;
    }

    @Override
    protected int getResultTotal() { return 1; }

    public int getCode() {
        JSONObject json = getResultJson();
        if (json == null)
            return 10003;
        // Only status "OK" is graded further; any other status, such as a zero-results status,
        // yields CODE_ERROR.
        if (json.optString(TAG_STATUS).equals(TAG_STATUS_SUCCESS)) {
            JSONArray result_list = json.optJSONArray(TAG_RESULTS);
            if (result_list == null || result_list.length() == 0)
                return CODE_EMPTY;
            // Only the first result is graded, even though findRecommendAddressObject may later
            // pick a different result.
            JSONObject geometry = result_list.optJSONObject(0)
                    .optJSONObject(TAG_GEOMETRY);
            if (geometry == null)
                return CODE_EMPTY;
            JSONObject locationObject = 
                    geometry.optJSONObject(TAG_LOCATION);
            if (locationObject == null)
                return CODE_EMPTY;
            // optString returns an empty string when location_type is missing, so such a result
            // grades as fuzzy.
            String locationType = geometry.optString(TAG_LOCATION_TYPE);
            if (locationType.equals(TAG_LOCATION_TYPE_ROOFTOP))
                return CODE_EXACT;
            return CODE_FUZZY;
        }
        return CODE_ERROR;
    }

    private String getValue(String attrib) {
        String value = "";
        try { value = getResultJson().getString(attrib); }
        catch (JSONException e) {}
        return value;
    }

    private static boolean hasType(JSONObject obj, String tag) {
        // Unlike the component scans below, this checks every entry in the types array, not just
        // the first.
        JSONArray types = obj.optJSONArray(TAG_TYPES);
        if (types == null)
            return false;
        for (int i = 0; i < types.length(); ++i) {
            if (tag.equals(types.optString(i)))
                return true;
        }
        return false;
    }

    private JSONObject findRecommendAddressObject() {
        JSONObject json = getResultJson();
        if (json == null)
            return null;
        JSONArray result_list = json.optJSONArray(TAG_RESULTS);
        if (result_list == null || result_list.length() == 0)
            return null;
        
        JSONObject addressObject = null;
        // find the street address, if possible
        int result_length = result_list.length();
        // First pass: the first result typed street_address anywhere in its types wins.
        for (int i = 0; i < result_length; ++i) {
            addressObject = result_list.optJSONObject(i);
            if (hasType(addressObject, TAG_STREET_ADDRESS))
                return addressObject;
        }

        // if no street address, find the route
        for (int i = 0; i < result_length; ++i) {
            addressObject = result_list.optJSONObject(i);
            if (hasType(addressObject, TAG_ROUTE))
                return addressObject;
        }
        // if no route, return the first object
        addressObject = result_list.optJSONObject(0);
        return addressObject;
    }

    public String getCounty() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "";
        JSONArray addressComments = 
                addressObject.optJSONArray(TAG_ADDRESS_COMMENTS);
        if (addressComments == null || addressComments.length() == 0)
            return "";

        int addess_comment_count = addressComments.length();
        for (int i = 0; i < addess_comment_count; ++i) {
            JSONObject addressComment = addressComments.optJSONObject(i);
            if (addressComment == null)
                continue;
            JSONArray addressCommentTypes = 
                    addressComment.optJSONArray(TAG_TYPES);
            // Only the component's first type is compared, so a component listing this type second
            // is skipped. The county takes long_name, while getTown and getRoad take short_name.
            if (addressCommentTypes != null 
                    && addressCommentTypes.length() != 0 
                    && addressCommentTypes.opt(0).equals(TAG_COUNTY)) {
                return addressComment.optString(TAG_LONG_NAME);
            }
        }
        return "";
    }

    public String getTown() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "";
        JSONArray addressComments = 
                addressObject.optJSONArray(TAG_ADDRESS_COMMENTS);
        if (addressComments == null || addressComments.length() == 0)
            return "";

        int addess_comment_count = addressComments.length();
        for (int i = 0; i < addess_comment_count; ++i) {
            JSONObject addressComment = addressComments.optJSONObject(i);
            if (addressComment == null)
                continue;
            JSONArray addressCommentTypes = 
                    addressComment.optJSONArray(TAG_TYPES);
            if (addressCommentTypes != null 
                    && addressCommentTypes.length() != 0 
                    && addressCommentTypes.opt(0).equals(TAG_LOCALITY)) {
                return addressComment.optString(TAG_SHORT_NAME);
            }
        }
        return "";
    }

    public String getRoad() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "";
        JSONArray addressComments = 
                addressObject.optJSONArray(TAG_ADDRESS_COMMENTS);
        if (addressComments == null || addressComments.length() == 0)
            return "";

        int addess_comment_count = addressComments.length();
        for (int i = 0; i < addess_comment_count; ++i) {
            JSONObject addressComment = addressComments.optJSONObject(i);
            if (addressComment == null)
                continue;
            JSONArray addressCommentTypes = 
                    addressComment.optJSONArray(TAG_TYPES);
            if (addressCommentTypes != null 
                    && addressCommentTypes.length() != 0 
                    && addressCommentTypes.opt(0).equals(TAG_ROUTE)) {
                return addressComment.optString(TAG_SHORT_NAME);
            }
        }
        return "";
    }

    public String getStreetNumber() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "";
        JSONArray addressComments = 
                addressObject.optJSONArray(TAG_ADDRESS_COMMENTS);
        if (addressComments == null || addressComments.length() == 0)
            return "";

        int addess_comment_count = addressComments.length();
        for (int i = 0; i < addess_comment_count; ++i) {
            JSONObject addressComment = addressComments.optJSONObject(i);
            if (addressComment == null)
                continue;
            JSONArray addressCommentTypes = 
                    addressComment.optJSONArray(TAG_TYPES);
            if (addressCommentTypes != null 
                    && addressCommentTypes.length() != 0 
                    && addressCommentTypes.opt(0).equals(TAG_STREET_NUMBER)) {
                // A blank number gives an empty string; otherwise the unit suffix is appended, for
                // example "12" becomes "12" followed by the localized unit string.
                String number = addressComment.optString(TAG_SHORT_NAME);
                return (number == null || number.length() == 0) 
                        ? "" : number + mAddressUnit;
            }
        }
        return "";
    }

    public String getAddress() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "";
        // Returns an empty string when the chosen result has no formatted_address.
        return addressObject.optString(TAG_FORMATTED_ADDRESS);
    }

    public String getShortAddress() {
        String language = getContext().getString(
                SPEnv.getResourceId(getContext(), "string", "google_location_search_lang"));
        String road = getRoad();
        String town = getTown();
        String result;
        // In English the road comes first, for example road "Main St" and town "Springfield" give
        // "Main St, Springfield". In other languages the two parts are joined with no separator,
        // town first.
        if (road.length() == 0 && town.length() == 0) {
            return "";
        } else if (language != null && language.equals("en")) {
            result = road;
            if (town.length() != 0) {
                result += ", " + town;
            }
        } else {
            result = town + road;
        }
        return result;
    }

    public String getLatitude() {
        JSONObject addressObject = findRecommendAddressObject();
        // A missing result, geometry or location gives the text "0.0"; a missing lat key inside
        // location gives an empty string instead.
        if (addressObject == null)
            return "0.0";
        JSONObject geometry = addressObject.optJSONObject(TAG_GEOMETRY);
        if (geometry == null)
            return "0.0";
        JSONObject location = geometry.optJSONObject(TAG_LOCATION);
        if (location == null)
            return "0.0";
        return location.optString(TAG_LAT);
    }

    public String getLongitude() {
        JSONObject addressObject = findRecommendAddressObject();
        if (addressObject == null)
            return "0.0";
        JSONObject geometry = addressObject.optJSONObject(TAG_GEOMETRY);
        if (geometry == null)
            return "0.0";
        JSONObject location = geometry.optJSONObject(TAG_LOCATION);
        if (location == null)
            return "0.0";
        return location.optString(TAG_LNG);
    }
    
    /**
     * Reflects the inputs stored by the last startLocationSearch call, for example coordinates
     * only gives 0 | 2 = 2.
     */
    public int getInputType() {
        int result = INPUT_WITH_ALL;
        if (mLatLng == null)
            result |= INPUT_WITHOUT_LATLNG;
        if (mAddress == null)
            result |= INPUT_WITHOUT_ADDRESS;
        return result;
    }

    /**
     * Results are not read by index for this search, so this returns null and the expanded query
     * is ignored.
     */
    @Override
    public JSONObject getResultByIndex(int index) {
        return null;
    }
    
    @Override
    public void setExpandedUrlQuery(String tempParams) {
        
    }

    @Override
    protected void setQueryString(SPLatLng latlng) {
        String language = getContext().getString(
                SPEnv.getResourceId(getContext(), "string", "google_location_search_lang"));
        String cctld;
        // The region comes from the area preference and falls back to DEFAULT_CCTLD when it is
        // unset or empty.
        String country = SPConfig.getPreferenceString(getContext(), "pref_area_cctld");
        if (country != null && country.length() > 0)
            cctld = country;
        else
            cctld = DEFAULT_CCTLD;

        // An address takes priority over coordinates. It is inserted into the query exactly as
        // given, under the key "address".
        if (mAddress != null) {
            setQueryString(
                String.format(
                        "%s=%s&sensor=false&region=" + cctld + "&language=" + language, 
                        ATTRIB_ADDRESS, mAddress));
        } else {
            // Stored coordinates win over the argument. Locale.US keeps '.' as the decimal
            // separator, and %f prints six decimals, for example latitude 25.033 becomes
            // "25.033000".
            SPLatLng searchLatLng = (mLatLng != null) ? mLatLng : latlng;
            setQueryString(
                String.format(Locale.US,
                    "%s=%f,%f&sensor=false&region=" + cctld + "&language=" + language,
                    PARAM_LATLNG, searchLatLng.lat, searchLatLng.lng));
        }
    }
}
