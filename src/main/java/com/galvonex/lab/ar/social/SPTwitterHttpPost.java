/*
 * Runs one signed OAuth call at a time through the SPJSONSearch machinery, using a single shared
 * instance. SearchingDialogImpl sets that instance's URL, Authorization header and body just
 * before each search starts. requestHttp sends the call as POST or GET, postCheck turns the HTTP
 * status and any JSON error into a return id, and responseDialogResId maps that id to a message
 * resource. Because the fields live on the singleton, starting a second request replaces the
 * settings of the first.
 */
package com.galvonex.lab.ar.social;

import android.content.Context;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.net.SPHttpClient;
import com.galvonex.lab.ar.search.SPJSONSearch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPTwitterHttpPost extends SPJSONSearch {
    private static final String TAG = SPTwitterHttpPost.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    public static final int CODE_STATUS_DUPLICATE = 0;
    public static final int CODE_INCORRECT_SIGNATURE = 1;

    private String mAuthString;
    private String mOAuthUrl;
    private Map<String, String> mPostData;
    private byte[] mBinData;

    /**
     * Shared by every caller; SearchingDialogImpl writes its fields directly.
     */
    private static SPTwitterHttpPost mInstance = new SPTwitterHttpPost();

    private SPTwitterHttpPost() {
        super();
        setJSONIgnored(true);
        setCacheEnabled(false);
        setLocationRequired(false);
    }

    public static SPTwitterHttpPost getInstance() {
        return mInstance;
    }

    protected int getCurrPageTotal() {
        return 1;
    }

    protected JSONArray getResult() {
        return null;
    }

    public JSONObject getResultByIndex(int index) {
        return null;
    }

    protected String getResultJSONObjectTag() {
        return null;
    }

    protected int getResultTotal() {
        return 1;
    }

    protected String getSearchUrl() {
        return mOAuthUrl;
    }

    protected void setQueryString(SPLatLng latlng) {

    }

    /**
     * A 200 reply gives -100. Any other status gives 10003, unless the JSON error text is one of
     * the two known messages; e.g. error "Incorrect signature" gives CODE_INCORRECT_SIGNATURE.
     */
    protected int postCheck() {

        int ret = 10003;
        int code = getHttpClient().getResponseCode();
        if (code != 200) {
            JSONObject json = getResultJson();
            if (json != null) {
                String error = json.optString("error");
                if (error != null) { // http request fails if status is duplicate
                    if (error.equals("Status is a duplicate."))
                        ret = CODE_STATUS_DUPLICATE;
                    else if (error.equals("Incorrect signature"))
                        ret = CODE_INCORRECT_SIGNATURE;
                }
            }
        }
        else
            ret = -100;

        return ret;
    }

    protected int requestDialogResId() {
        return SPEnv.getResourceId(getContext(), "string", "social_dial_loading");
    }

    /**
     * Any id other than the two known codes, including 10003, gets the generic failure string.
     */
    protected int responseDialogResId(int retId) {
        int rid = 0;

        switch (retId) {
        case CODE_STATUS_DUPLICATE:
            rid = SPEnv.getResourceId(getContext(), "string", "social_status_duplicate");
            break;

        case CODE_INCORRECT_SIGNATURE:
            rid = SPEnv.getResourceId(getContext(), "string", "social_incorrect_signature");
            break;

        default:
            rid = SPEnv.getResourceId(getContext(), "string", "search_dial_response_failed");
        }

        return rid;
    }

    /**
     * Headers are set on the search and passed to the client; POST sends the form map and the raw
     * bytes, while GET sends neither.
     */
    protected byte[] requestHttp(String url) throws MalformedURLException, IOException {
        SPHttpClient client = getHttpClient();
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        header.put("Authorization", mAuthString);
        setRequestHeaders(header);

        byte[] dbytes;
        if (getSearchMethod().equals("POST"))
            dbytes = client.httpPost(url, header, mConnTimeout, mReadTimeout, mPostData, false, mBinData);
        else
            dbytes = client.httpGet(url, header, mConnTimeout, mReadTimeout);

        return dbytes;
    }

    static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {

        public SearchingDialogImpl(Context context) {
            super(context);
        }

        /**
         * POST form with the response dialog shown; data and bin may both be null, as they are for
         * the token steps.
         */
        public void startOAuthRequest(String authString, String url, Map<String, String> data, byte[] bin) {
            mInstance.setSearchMethod("POST");
            mInstance.mAuthString = authString;
            mInstance.mOAuthUrl = url;
            mInstance.mPostData = data;
            mInstance.mBinData = bin;

            enableExtDialog(true);
            suppressDialog(false);
            startSearch(mInstance);
        }

        /**
         * GET form; mPostData and mBinData keep their earlier values, but requestHttp ignores them
         * for GET.
         */
        public void startOAuthRequest(String authString, String url) {
            mInstance.setSearchMethod("GET");
            mInstance.mAuthString = authString;
            mInstance.mOAuthUrl = url;

            enableExtDialog(true);
            suppressDialog(true);
            startSearch(mInstance);
        }

        /**
         * On success, hands the reply to the registered callback.
         */
        public void startAfterSuccess() {
            if (callback != null)
                callback.searchReturned();
        }

        /**
         * When the dialog is suppressed, as in the GET form, the callback is invoked here instead.
         */
        public void doBeforeResponseDialog(int retId) {
            if (isDialogSuppressed() && callback != null)
                callback.searchReturned();
        }
    }
}
