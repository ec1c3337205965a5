/*
 * Runs one signed Plurk HTTP call through the SPJSONSearch machinery and turns a failed response
 * into a code that picks a user message. SearchingDialogImpl.startOAuthRequest stores the
 * Authorization value, URL, form fields and body on the single shared instance and then calls
 * startSearch. The search reads the URL from getSearchUrl and sends the request in requestHttp.
 * After the response, postCheck maps the error_text of a non-200 reply to one of the CODE_
 * constants, and responseDialogResId maps that code to a string resource. The result-list
 * overrides report a single page with a single result and return no JSON.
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

public class SPPlurkHttpPost extends SPJSONSearch {
	
	private static final String TAG = SPPlurkHttpPost.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	/**
	 * Codes 0, 1, 10 and 11 are never produced by postCheck here; responseDialogResId still maps
	 * them to messages.
	 */
	public static final int CODE_INVALID_LOGIN = 0;
	public static final int CODE_REQUIRES_LOGIN = 1;
	public static final int CODE_INVALID_DATA = 2;
	public static final int CODE_MUST_BE_FRIENDS = 3;
	public static final int CODE_CONTENT_IS_EMPTY = 4;
	public static final int CODE_ANTI_FLOOD_SAME_CONTENT = 5;
	public static final int CODE_ANTI_FLOOD_SPAM_DOMAIN = 6;
	public static final int CODE_ANTI_FLOOD_TOO_MANY_NEW = 7;
	public static final int CODE_STATUS_DUPLICATE = 10;
	public static final int CODE_INCORRECT_SIGNATURE = 11;
	
	/**
	 * One instance serves every request, so each startOAuthRequest overwrites the state left by
	 * the previous one.
	 */
	private static SPPlurkHttpPost mInstance = new SPPlurkHttpPost();

	private String mAuthString;
	private String mOAuthUrl;
	private Map<String, String> mPostData;
	private byte[] mBinData;
	
	public static SPPlurkHttpPost getInstance() {
		return mInstance;
	}
	
	private SPPlurkHttpPost() {
		// Set once for the singleton, before any request runs.
		setJSONIgnored(true);
		setCacheEnabled(false);
		setLocationRequired(false);
	}
	
	@Override
	protected void setQueryString(SPLatLng latlng) {}

	@Override
	protected JSONArray getResult() {
		return null;
	}

	@Override
	protected String getResultJSONObjectTag() {
		return null;
	}

	@Override
	protected String getSearchUrl() {
		return mOAuthUrl;
	}
	
	@Override
	public JSONObject getResultByIndex(int index) {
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
	protected int postCheck() {
		// -100 on HTTP 200, 10003 for an error that is not recognized
		int retCode = -100;
		
		SPHttpClient client = getHttpClient();
		// Only a non-200 status is inspected, and the JSON body is read only then. For example, a
		// 400 reply with error_text "Must be friends" returns 3. A reply with an unknown or
		// missing error_text keeps 10003, since optString yields an empty string for a missing
		// key.
		if(client.getResponseCode() != 200) {
			retCode = 10003;
			
			JSONObject root = getResultJson();
			if(root != null) {
				String errorCode = root.optString("error_text");
				if(errorCode != null) {
					if(errorCode.equals("Invalid data")) {
						retCode = CODE_INVALID_DATA;
					} else if(errorCode.equals("Must be friends")) {
						retCode = CODE_MUST_BE_FRIENDS;
					} else if(errorCode.equals("Content is empty")) {
						retCode = CODE_CONTENT_IS_EMPTY;
					} else if(errorCode.equals("anti-flood-same-content")) {
						retCode = CODE_ANTI_FLOOD_SAME_CONTENT;
					} else if(errorCode.equals("anti-flood-spam-domain")) {
						retCode = CODE_ANTI_FLOOD_SPAM_DOMAIN;
					} else if(errorCode.equals("anti-flood-too-many-new")) {
						retCode = CODE_ANTI_FLOOD_TOO_MANY_NEW;
					}
				}
			}
		}
		
		return retCode;
	}

	@Override
	protected int requestDialogResId() {
		return SPEnv.getResourceId(getContext(), "string", "social_dial_loading");
	}

	@Override
	protected int responseDialogResId(int retId) {
		int resId = 0;
		switch(retId) {
		case CODE_INVALID_LOGIN:
			resId = SPEnv.getResourceId(getContext(), "string", "social_invalid_login");
			break;
		case CODE_REQUIRES_LOGIN:
			resId = SPEnv.getResourceId(getContext(), "string", "social_requires_login");
			break;
		case CODE_INVALID_DATA:
			resId = SPEnv.getResourceId(getContext(), "string", "social_invalid_data");
			break;
		case CODE_MUST_BE_FRIENDS:
			resId = SPEnv.getResourceId(getContext(), "string", "social_must_be_friends");
			break;
		case CODE_CONTENT_IS_EMPTY:
			resId = SPEnv.getResourceId(getContext(), "string", "social_content_is_empty");
			break;
		case CODE_ANTI_FLOOD_SAME_CONTENT:
			// Shares its message with CODE_STATUS_DUPLICATE; -100 and 10003 fall through to the
			// default failure message.
			resId = SPEnv.getResourceId(getContext(), "string", "social_status_duplicate");
			break;
		case CODE_ANTI_FLOOD_SPAM_DOMAIN:
			resId = SPEnv.getResourceId(getContext(), "string", "social_spam_domain");
			break;
		case CODE_ANTI_FLOOD_TOO_MANY_NEW:
			resId = SPEnv.getResourceId(getContext(), "string", "social_too_many_new");
			break;
		case CODE_STATUS_DUPLICATE:
			resId = SPEnv.getResourceId(getContext(), "string", "social_status_duplicate");
			break;
		case CODE_INCORRECT_SIGNATURE:
			resId = SPEnv.getResourceId(getContext(), "string", "social_incorrect_signature");
			break;
		default:
			resId = SPEnv.getResourceId(getContext(), "string", "search_dial_response_failed");
		}
		return resId;
	}
	
	@Override
	protected byte[] requestHttp(String url) throws MalformedURLException, IOException {
		SPHttpClient client = getHttpClient();
		byte[] response;
		
		// The Authorization header carries mAuthString exactly as the caller passed it. Both
		// methods send these headers, so GET also sends the form Content-Type.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Authorization", mAuthString);
	    setRequestHeaders(headers);
		// POST sends mPostData and mBinData as the body; GET ignores both, which may still hold
		// values from an earlier POST.
		if(getSearchMethod().equals("POST")) {
			response = client.httpPost(url, headers,mConnTimeout,mReadTimeout, mPostData, false, mBinData);
		} else {
			response = client.httpGet(url, headers, mConnTimeout, mReadTimeout);
		}
		
		return response;
	}
	
	static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl{
		public SearchingDialogImpl(Context context) {
			super(context);
		}
		
		public void startOAuthRequest(String type, String url, Map<String, String> postData, byte[] binData) {
			// These fields must be set before startSearch, since getSearchUrl and requestHttp read
			// them from the shared instance during the search. The POST variant keeps the response
			// dialog visible.
			mInstance.setSearchMethod("POST");
			mInstance.mAuthString = type;
			mInstance.mOAuthUrl = url;
			mInstance.mPostData = postData;
			mInstance.mBinData = binData;
			enableExtDialog(true);
			suppressDialog(false);
			startSearch(mInstance);
		}
		
		public void startOAuthRequest(String type, String url) {
			// The GET variant leaves mPostData and mBinData as they were. It also suppresses the
			// response dialog, so doBeforeResponseDialog reports back to callback instead.
			mInstance.setSearchMethod("GET");
			mInstance.mAuthString = type;
			mInstance.mOAuthUrl = url;
			enableExtDialog(true);
			suppressDialog(true);
			startSearch(mInstance);
		}
		
		@Override
		public void startAfterSuccess() {
			if(callback != null) {
				callback.searchReturned();
			}
		}

		@Override
		public void doBeforeResponseDialog(int retId) {
			// Notifies callback only when the dialog is suppressed, which the GET variant of
			// startOAuthRequest sets.
			if(isDialogSuppressed() && callback != null) {
				callback.searchReturned();
			}
		}
	}
}
