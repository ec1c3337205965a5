/*
 * Sends one authenticated HTTP request to Yahoo endpoints through the SPJSONSearch pipeline and
 * turns the reply into a status code that picks the dialog message. A single shared instance holds
 * the request state. SearchingDialogImpl writes the auth header, URL, method and body into it and
 * then calls startSearch, after which requestHttp, postCheck and responseDialogResId read those
 * fields. A second request started before the first finishes overwrites the state the first is
 * still using.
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

public class SPYahooHttpPost extends SPJSONSearch {
	private static final String TAG = SPYahooHttpPost.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	/**
	 * postCheck returns codes 0 to 3 for recognized failures. responseDialogResId gives each its
	 * own string and sends every other code to the generic failure string.
	 */
	public static final int CODE_STATUS_DUPLICATE = 0;
	public static final int CODE_INCORRECT_SIGNATURE = 1;
	public static final int CODE_NO_WRETCH_WID = 2;
	public static final int CODE_NO_DIGU_SERVICE = 3;
	
	private static SPYahooHttpPost mInstance = new SPYahooHttpPost();
	
	private String mAuthString;
	private String mOAuthUrl;
	private String mWretchWid;
	private Map<String, String> mPostData;
	private byte[] mBinData;
	private String mMethod;
	
	/**
	 * No location or query string is involved: the URL comes whole from getSearchUrl, and results
	 * are not cached.
	 */
	private SPYahooHttpPost() {
		setJSONIgnored(true);
		setCacheEnabled(false);
		setLocationRequired(false);
	}
	
	public static SPYahooHttpPost getInstance() {
		return mInstance;
	}
	
	static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {
        public SearchingDialogImpl(Context context) {
            super(context);
        }
        
        /**
         * mMethod must be set before startSearch because requestHttp calls equals on it. A POST
         * also sends postData and binData.
         */
        public void startOAuthRequest(String authString, String url, Map<String, String> postData, byte[] binData) {
        	mInstance.mAuthString = authString;
        	mInstance.mOAuthUrl = url;
        	mInstance.mPostData = postData;
        	mInstance.mBinData = binData;
        	mInstance.mMethod = "POST";
        	enableExtDialog(true);
        	startSearch(mInstance);
        }
        
        /**
         * mPostData and mBinData keep an earlier POST's values, but the GET branch of requestHttp
         * never reads them.
         */
        public void startRequest(String authString, String url) {
        	mInstance.mAuthString = authString;
        	mInstance.mOAuthUrl = url;
        	mInstance.mMethod = "GET";
        	enableExtDialog(true);
        	startSearch(mInstance);
        }
        
        @Override
        public void startAfterSuccess() {
        	if (callback != null)
        		callback.searchReturned();
        }
    }

	@Override
	protected void setQueryString(SPLatLng latlngCur) {}

	@Override
	protected JSONArray getResult() {
		return null;
	}

	@Override
	public JSONObject getResultByIndex(int index) {
		return null;
	}

	@Override
	protected String getResultJSONObjectTag() {
		return null;
	}

	@Override
	protected int getCurrPageTotal() {
		return 1;
	}

	@Override
	protected int getResultTotal() {
		return 1;
	}

	@Override
	protected String getSearchUrl() {
		return mOAuthUrl;
	}

	@Override
	protected int postCheck() {
		// A 200 reply keeps -100. A non-200 reply becomes 10003 unless its JSON body narrows it.
		// For example, a 401 from another URL whose error is "Incorrect signature" returns 1,
		// while a failed POST to diguService stays 10003.
		int ret = -100;
		
		int code = getHttpClient().getResponseCode();
		JSONObject json = getResultJson();
		
		if (code != 200) {
			ret = 10003;
			
			if (json != null) {
				if (mOAuthUrl.startsWith("http://wretch.yahooapis.com/v1/profileService")) {
					ret = CODE_NO_WRETCH_WID;
				} else if (mOAuthUrl.startsWith("http://wretch.yahooapis.com/v1/diguService")) {
					if (mMethod.equals("GET"))
						ret = CODE_NO_DIGU_SERVICE;
				} else {
					String status = json.optString("error");
					if (status != null) {
						if (status.equals("Status is a duplicate."))
							ret = CODE_STATUS_DUPLICATE;
						else if (status.equals("Incorrect signature"))
							ret = CODE_INCORRECT_SIGNATURE;
					}
				}
			}
		} else {
			if (json != null) {
				if (mOAuthUrl.startsWith("http://wretch.yahooapis.com/v1/profileService")) {
					// Only a successful profileService reply updates mWretchWid, so other requests
					// leave the previous value in place for getWretchWid.
					mWretchWid = json.optJSONObject("profile").optString("wid");
				}
			}
		}
		
		return ret;
	}

	@Override
	protected int requestDialogResId() {
		return SPEnv.getResourceId(getContext(), "string", "social_dial_loading");
	}

	@Override
	protected int responseDialogResId(int respCode) {
		int responseId;
		
		switch (respCode) {
			case CODE_STATUS_DUPLICATE:
				responseId = SPEnv.getResourceId(getContext(), "string", "social_status_duplicate");
				break;
			case CODE_INCORRECT_SIGNATURE:
				responseId = SPEnv.getResourceId(getContext(), "string", "social_incorrect_signature");
				break;
			case CODE_NO_WRETCH_WID:
				responseId = SPEnv.getResourceId(getContext(), "string", "social_no_wretch_wid");
				break;
			case CODE_NO_DIGU_SERVICE:
				responseId = SPEnv.getResourceId(getContext(), "string", "social_no_digu_service");
				break;
			default:
				responseId = SPEnv.getResourceId(getContext(), "string", "search_dial_response_failed");
				break;
		}
		
		return responseId;
	}

	@Override
	protected byte[] requestHttp(String url) throws MalformedURLException, IOException {
		byte[] response;
		SPHttpClient httpClient = getHttpClient();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		// The Authorization header is added only when an auth string was given, so startRequest
		// with null sends a GET without it.
		if (mAuthString != null)
			headers.put("Authorization", mAuthString);
		
		if (mMethod.equals("GET")) {
			response = httpClient.httpGet(url, headers, mConnTimeout, mReadTimeout);
		} else {
			headers.put("Content-Type", "application/xml");
			response = httpClient.httpPost(url, headers, mConnTimeout, mReadTimeout, mPostData, false, mBinData);
		}
		
		return response;
	}

	public String getWretchWid() {
		return mWretchWid;
	}
}
