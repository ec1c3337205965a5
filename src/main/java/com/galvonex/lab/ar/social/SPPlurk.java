/*
 * Signs OAuth 1.0 HMAC-SHA1 requests by hand to log in to Plurk, post to the timeline and read the
 * user's profile. Login is a chain: request() fetches a request token, the shared HTTP callback
 * sees that URL and calls authorize(), which opens a web dialog; its completion calls access(),
 * and the callback then stores the access token and secret. Every request goes through one
 * SPPlurkHttpPost dialog impl and one callback, which picks its next step by comparing the request
 * URL and the return id. mOAuthEntity holds the OAuth parameters (keys, tokens, nonce, timestamp)
 * that every step reads and updates, and it is persisted through preferences.
 */
package com.galvonex.lab.ar.social;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This object handles communications with Plurk.
 */
public class SPPlurk extends SPSocialProvider {

	private static final String TAG = SPPlurk.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	private static final String CONSUMER_KEY = SPEnv.getInstance().getGlobalConfig()
			.optString("oauth_plurk_consumer_key");
	private static final String CONSUMER_SECRET = SPEnv.getInstance().getGlobalConfig().optString("oauth_plurk_consumer_secret");
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";

	private static final String REQUEST_TOKEN_URL = "https://www.plurk.com/OAuth/request_token";
	private static final String AUTHORIZE_URL = "https://www.plurk.com/m/authorize";
	private static final String ACCESS_TOKEN_URL = "https://www.plurk.com/OAuth/access_token";
	private static final String POST_URL = "https://www.plurk.com/APP/Timeline/plurkAdd";
	private static final String PROFILE_URL = "https://www.plurk.com/APP/Profile/getOwnProfile";

	/**
	 * Sent as oauth_callback and handed to SPSocialDialog as the URL it watches for during
	 * authorization.
	 */
	private static final String CALLBACK_URL = "hipagesogo://success";

	private static final String POST_CONTENT = "content";
	private static final String POST_QUALIFIER = "qualifier";
	private static final String POST_LANG = "lang";

	/**
	 * Public alias so callers put the status text under "content" in the Bundle passed to addPost.
	 */
	public static final String POST_STATUS = POST_CONTENT;
	/**
	 * Passed to showEditText as the limit for the edit box.
	 */
	private static final int LIMIT_WORDS = 140;

	private Dialog mRequestDialog;

	private SPPlurkEntity mOAuthEntity;
	private SPSocialProvider.OAuthAdapter mOAuthAdapter = new OAuthAdapter() {
		@Override
		public void request() {
			// Each signed request gets a fresh 30-character nonce and a timestamp in whole
			// seconds, e.g. 1700000000123 ms gives "1700000000".
			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			Bundle params = mOAuthEntity.getRequestParams();
			final String AMPERSAND = "&";
			final String EQUAL = "=";
			// The callback is percent-encoded for the signature base string, then replaced with
			// the raw value at the next step for the header.
			params.putString("oauth_callback", SPUtil.encodeURL(CALLBACK_URL));
			// Base string is method, encoded URL and the joined parameters, with '=' and '&'
			// themselves encoded: "POST&https%3A%2F%2Fwww.plurk.com%2FOAuth%2Frequest_token&..."
			String signText = "POST" + AMPERSAND;
			signText += URLEncoder.encode(REQUEST_TOKEN_URL) + AMPERSAND;
			signText += joinParams(params, SPUtil.encodeURL(EQUAL), SPUtil.encodeURL(AMPERSAND), true);
			// No token exists yet, so the key is the consumer secret followed by "&" and an empty
			// token secret; access() appends the request token's secret.
			String signKey = CONSUMER_SECRET + AMPERSAND;
			String signature = getSignature(signText, signKey);
			params.putString("oauth_signature", signature);

			params.putString("oauth_callback", CALLBACK_URL);
			String authenticationHeader = "OAuth ";
			// Yields a header like OAuth a="1", b="2": the separator opens and closes each quote,
			// and the final quote closes the last value.
			authenticationHeader += joinParams(params, "=\"", "\", ", true) + "\"";
			// Added just before each request; the callback removes itself as soon as a response
			// arrives.
			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startOAuthRequest(authenticationHeader, REQUEST_TOKEN_URL, null, null);
		}

		@Override
		public void refresh() {
		}

		@Override
		public void authorize() {
			Context context = SPPlurk.this.getContext();
			// Uses the request token that the callback has just merged into the entity.
			final String query = AUTHORIZE_URL + "?oauth_token=" + mOAuthEntity.getOAuthParam("oauth_token");
			// CookieSyncManager must exist before the web dialog uses cookies and before the
			// getInstance().sync() call in the callback.
			CookieSyncManager.createInstance(context);
			// The same dialog gets the post click listener, and addPost reuses it later because it
			// creates one only when none exists.
			mSocialDialog = new SPSocialDialog(context, query, CALLBACK_URL, mOAuthDialogListener, mClickListener);
			mSocialDialog.show();
		}

		@Override
		public void access() {
			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			Bundle params = mOAuthEntity.getAccessParams();
			final String AMPERSAND = "&";
			final String EQUAL = "=";
			String signText = "POST" + AMPERSAND;
			signText += URLEncoder.encode(ACCESS_TOKEN_URL) + AMPERSAND;
			signText += joinParams(params, SPUtil.encodeURL(EQUAL), SPUtil.encodeURL(AMPERSAND), true);
			String signKey = CONSUMER_SECRET + AMPERSAND;
			// Signs with the secret that came back with the request token.
			signKey += mOAuthEntity.getOAuthParam("oauth_token_secret");
			String signature = getSignature(signText, signKey);
			params.putString("oauth_signature", signature);
			String authenticationHeader = "OAuth ";
			authenticationHeader += joinParams(params, "=\"", "\", ", true) + "\"";
			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startOAuthRequest(authenticationHeader, ACCESS_TOKEN_URL, null, null);
		}
	};
	private SPPlurkHttpPost.SearchingDialogImpl mOAuthHttpPostDialogImpl;
	private SPSearch.Callback mOAuthHttpPostCallback = new SPSearch.Callback() {
		@Override
		public boolean searchReturned() {
			mOAuthHttpPostDialogImpl.removeCallback();
			SPPlurkHttpPost search = (SPPlurkHttpPost) mOAuthHttpPostDialogImpl.getSearch();
			String url = search.getSearchUrl();
			// Return id 10002 is treated as success; every successful body is split as k=v&k=v
			// pairs and merged into the entity before the URL decides the next step.
			if (mOAuthHttpPostDialogImpl.getSearchReturnId() == 10002) {
				Bundle params = SPSocialProvider.splitParams(search.getResultText(), "=", "&", false);
				mOAuthEntity.setOAuthParams(params);
				if (url.equals(REQUEST_TOKEN_URL)) {
					mOAuthAdapter.authorize();
				} else if (url.equals(POST_URL)) {
					mSocialDialog.dismiss();
					fireOAuthPostSuccess();
				} else if (url.equals(PROFILE_URL)) {
					fireOAuthRequestSuccess(search.getResultText());
				} else {
					Context context = SPPlurk.this.getContext();
					CookieSyncManager.getInstance().sync();
					SPPlurk.this.setAccessToken(mOAuthEntity.getOAuthParam("oauth_token"));
					SPPlurk.this.setAccessExpires(0);
					SPPlurk.this.setAccessSecret(mOAuthEntity.getOAuthParam("oauth_token_secret"));
					mOAuthEntity.savePreference(context, SPPlurk.this);
					fireOAuthLoginSuccess();
					SPUtil.removeAllCookies(context);
				}
			} else {
				// The message resource is chosen from the return id; only a profile failure
				// reports it, and any other failure, posts included, is reported as a failed
				// login.
				int id = search.getResponseDialogResId(mOAuthHttpPostDialogImpl.getSearchReturnId());
				if (url.equals(PROFILE_URL)) { // For request.
					fireOAuthRequestFail(getContext().getString(id));
				} else {
					fireOAuthLoginFail();
				}
			}
			return false;
		}
	};
	private SPSocialDialog mSocialDialog;
	private SPSocialProvider.OAuthDialogListener mOAuthDialogListener = new OAuthDialogListener() {
		@Override
		public void onError(String msg) {
			// No implementaiton.
		}

		@Override
		public void onComplete(Bundle values) {
			// Merges the values the dialog took from the callback URL, which access() then signs
			// with.
			mOAuthEntity.setOAuthParams(values);
			mOAuthAdapter.access();
		}

		@Override
		public void onCancel() {
			// No implementaiton.
		}
	};
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Parameters for posting.
			final String CONTENT = SPUtil.encodeURL(mSocialDialog.getEditText()).replace("+", "%20");
			final String QUALIFIER = "shares";
			final String LANG = getContext().getString(
					SPEnv.getResourceId(getContext(), "string", "plurk_lang"));

			// Making signature for posting.
			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			Bundle params = mOAuthEntity.getPostParams();
			// Body fields must be part of the signature base string, so they are added only for
			// signing and removed again before the header is built; CONTENT has any '+' turned
			// into "%20", e.g. hi+there becomes hi%20there.
			params.putString(POST_CONTENT, CONTENT);
			params.putString(POST_QUALIFIER, QUALIFIER);
			params.putString(POST_LANG, LANG);
			final String AMPERSAND = "&";
			final String EQUAL = "=";
			String signText = "POST" + AMPERSAND;
			signText += URLEncoder.encode(POST_URL) + AMPERSAND;
			signText += joinParams(params, SPUtil.encodeURL(EQUAL, EQUAL), SPUtil.encodeURL(AMPERSAND, AMPERSAND), true);
			String signKey = CONSUMER_SECRET + AMPERSAND;
			signKey += mOAuthEntity.getOAuthParam("oauth_token_secret");
			String signature = getSignature(signText, signKey);
			params.putString("oauth_signature", signature);
			params.remove(POST_CONTENT);
			params.remove(POST_QUALIFIER);
			params.remove(POST_LANG);
			String authenticationHeader = "OAuth ";
			authenticationHeader += joinParams(params, "=\"", "\", ", true) + "\"";

			// Posting request.
			String postText = String.format("%s=%s&%s=%s&%s=%s", POST_CONTENT, CONTENT, POST_QUALIFIER, QUALIFIER,
					POST_LANG, LANG);
			// The body reuses the same encoded CONTENT, qualifier and lang that were signed, so
			// the body and the signature agree.
			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startOAuthRequest(authenticationHeader, POST_URL, null, postText.getBytes());
		}
	};

	public SPPlurk(Context context) {
		super(context);
		mOAuthHttpPostDialogImpl = new SPPlurkHttpPost.SearchingDialogImpl(context);
		mOAuthEntity = new SPPlurkEntity();
		// Saved preferences are read first, so getAccessToken and getAccessSecret below return the
		// stored values that seed the entity.
		mOAuthEntity.readPreference(context, this);
		mOAuthEntity.setOAuthParams("oauth_consumer_key", CONSUMER_KEY);
		mOAuthEntity.setOAuthParams("oauth_signature_method", SIGNATURE_METHOD);
		mOAuthEntity.setOAuthParams("oauth_callback", CALLBACK_URL);
		mOAuthEntity.setOAuthParams("oauth_version", "1.0");
		mOAuthEntity.setOAuthParams("oauth_token", this.getAccessToken());
		mOAuthEntity.setOAuthParams("oauth_token_secret", this.getAccessSecret());
	}

	@Override
	public boolean isAccessTokenValid() {
		// Only a non-null token is checked; expiry is not, since login stores it as 0.
		return this.getAccessToken() != null;
	}

	@Override
	public void requestUserAuth() {
		// No implementation.
	}

	@Override
	public void requestInitToken() {
		// No implementation.
	}

	@Override
	public void requestAccessToken() {
		// No implementation.
	}

	@Override
	public void addPost(Bundle params) {
		if (mSocialDialog == null) {
			mSocialDialog = new SPSocialDialog(this.getContext(), null, null, null, mClickListener);
		}
		mSocialDialog.show();
		// Pre-fills the edit box with the text under POST_STATUS.
		mSocialDialog.showEditText(params.getString(POST_STATUS), LIMIT_WORDS);
	}

	private void hideRequestDialog() {
		if (mRequestDialog != null) {
			mRequestDialog.dismiss();
		}
	}

	@Override
	public void requestProfileId(final OAuthRequestListener listener) {
		mRequestDialog = this.createDialog(2001);
		mRequestDialog.show();
		OAuthRequestListener l = new OAuthRequestListener() {
			@Override
			public void onOAuthRequestSuccess(String rs) {
				removeOAuthRequestListener();
				hideRequestDialog();
				SPPlurkHttpPost search = (SPPlurkHttpPost) mOAuthHttpPostDialogImpl.getSearch();
				// Reads the parsed JSON from the last search rather than from rs.
				JSONObject jo = search.getResultJson().optJSONObject("user_info");
				String id = jo.optString("id");
				setUserHomeUrl("http://www.plurk.com/" + jo.optString("nick_name"));
				listener.onOAuthRequestSuccess(id);
			}

			@Override
			public void onOAuthRequestFail(String msg) {
				removeOAuthRequestListener();
				hideRequestDialog();
				listener.onOAuthRequestFail(msg);
			}
		};
		this.addOAuthRequestListener(l);
		mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
		mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		Bundle params = mOAuthEntity.getPostParams();
		final String AMPERSAND = "&";
		final String EQUAL = "=";
		// The profile call is signed as GET, matching the two-argument startOAuthRequest below,
		// which sends no body.
		String signText = "GET" + AMPERSAND;
		signText += URLEncoder.encode(PROFILE_URL) + AMPERSAND;
		signText += joinParams(params, SPUtil.encodeURL(EQUAL, EQUAL), SPUtil.encodeURL(AMPERSAND, AMPERSAND), true);
		String signKey = CONSUMER_SECRET + AMPERSAND;
		signKey += mOAuthEntity.getOAuthParam("oauth_token_secret");
		String signature = getSignature(signText, signKey);
		params.putString("oauth_signature", signature);
		String authenticationHeader = "OAuth ";
		authenticationHeader += joinParams(params, "=\"", "\", ", true) + "\"";
		String query = PROFILE_URL;
		mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
		mOAuthHttpPostDialogImpl.startOAuthRequest(authenticationHeader, query);
	}

	@Override
	public void login() {
		// Only starts the chain; authorize() and access() are driven by the HTTP callback and the
		// dialog listener.
		mOAuthAdapter.request();
	}

	@Override
	public void logout() {
		Context context = this.getContext();
		// Clears then reads back the preferences so the base token fields reset; no server call is
		// made before logout is fired.
		mOAuthEntity.clearPreference(context);
		mOAuthEntity.readPreference(context, this);
		fireOAuthLogout();
	}

	@Override
	public boolean isLoginRequired() {
		return !this.isAccessTokenValid();
	}

	@Override
	public void reformSearch(SPSearch search, SPSearch.SearchingDialog dialog) {
		// Do nothing.
	}

	@Override
	public SPOAuthEntity getEntity() {
		// Returns the live entity that every signing step reads and updates.
		return mOAuthEntity;
	}
	
}
