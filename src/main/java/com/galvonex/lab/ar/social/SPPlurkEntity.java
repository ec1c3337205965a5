/*
 * Stores and reloads the Plurk OAuth access token, its expiry and its token secret through
 * SPConfig preferences, and builds the OAuth parameter bundles for each step of the exchange. The
 * request-token, access-token and post bundles each copy the values getOAuthParam returns for a
 * fixed set of OAuth keys, while the authorize and refresh steps return null. readPreference,
 * savePreference and clearPreference all use the same three preference keys, so a value saved by
 * one is what the others read or reset.
 */
package com.galvonex.lab.ar.social;

import android.content.Context;
import android.os.Bundle;

import com.galvonex.lab.ar.config.SPConfig;

public class SPPlurkEntity extends SPOAuthEntity {

	private static final String TAG = SPPlurkEntity.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	/**
	 * Preference keys shared by clearPreference, readPreference and savePreference; renaming one
	 * leaves values already saved under the old key unread.
	 */
	private static final String TOKEN = "plurk_access_token";
	private static final String EXPIRES = "plurk_expires_in";
	private static final String SECRECT = "plurk_token_secret";
	@SuppressWarnings("unused")
	private static final String USER_ID = "user_id";
	@SuppressWarnings("unused")
	private static final String SCREEN_NAME = "screen_name";
	
	@Override
	protected void clearPreference(Context context) {
		// Logging out resets the token and secret to null and the expiry to 0, rather than
		// removing the keys.
		SPConfig.setPreferenceString(context, TOKEN, null);
		SPConfig.setPreferenceLong(context, EXPIRES, 0);
		SPConfig.setPreferenceString(context, SECRECT, null);
	}

	@Override
	protected Bundle getAccessParams() {
		// Access-token step: carries oauth_token and oauth_verifier alongside the common signing
		// keys, but no oauth_callback.
		Bundle params = new Bundle();
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_token", getOAuthParam("oauth_token"));
        params.putString("oauth_verifier", getOAuthParam("oauth_verifier"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
		return params;
	}

	@Override
	protected Bundle getAuthorizeParams() {
		return null;
	}

	@Override
	protected Bundle getRefreshParams() {
		return null;
	}

	@Override
	protected Bundle getRequestParams() {
		Bundle params = new Bundle();
		// Request-token step: the only bundle with oauth_callback, and the only one without
		// oauth_token.
		params.putString("oauth_callback", getOAuthParam("oauth_callback"));
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
		return params;
	}

	@Override
	protected Bundle getPostParams() {
		Bundle params = new Bundle();
        // Used for signed calls after login: the same keys as the access bundle but without
        // oauth_verifier.
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_token", getOAuthParam("oauth_token"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
		return params;
	}

	@Override
	protected void readPreference(Context context, SPSocialProvider client) {
		client.setAccessToken(SPConfig.getPreferenceString(context, TOKEN));
		client.setAccessExpires(SPConfig.getPreferenceLong(context, EXPIRES));
		client.setAccessSecret(SPConfig.getPreferenceString(context, SECRECT));
	}

	@Override
	protected boolean savePreference(Context context, SPSocialProvider client) {
		// every value is written, even after an earlier write failed
		boolean result = SPConfig.setPreferenceString(context, TOKEN, client.getAccessToken());
		result = result & SPConfig.setPreferenceLong(context, EXPIRES, client.getAccessExpires());
		result = result & SPConfig.setPreferenceString(context, SECRECT, client.getAccessSecret());
		// True only when all three writes reported success, because & combines the three results.
		return result;
	}
	
}
