/*
 * Supplies the OAuth parameter set for each Twitter step, and persists the access token, expiry
 * and secret in preferences. Each getter builds a new Bundle from the stored OAuth params, so
 * callers can add a signature or status to it without changing the stored values. readPreference
 * and savePreference move the credentials between preferences and a provider, not the entity
 * itself.
 */
package com.galvonex.lab.ar.social;

import android.content.Context;
import android.os.Bundle;

import com.galvonex.lab.ar.config.SPConfig;

public class SPTwitterEntity extends SPOAuthEntity {

    private static final String TAG = SPTwitterEntity.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private static final String TOKEN   = "twitter_access_token";
    private static final String EXPIRES = "twitter_expires_in";
    private static final String SECRECT = "twitter_token_secret";

    private static final String USER_ID = "user_id";
    private static final String SCREEN_NAME = "screen_name";

    /**
     * Resets all three keys; a provider only sees the change after readPreference runs.
     */
    protected void clearPreference(Context context) {
        SPConfig.setPreferenceString(context, TOKEN, null);
        SPConfig.setPreferenceLong(context, EXPIRES, 0L);
        SPConfig.setPreferenceString(context, SECRECT, null);
    }

    /**
     * Access-token step: carries the token and the verifier from authorization, but no callback.
     */
    protected Bundle getAccessParams() {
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

    /**
     * These two steps have no bundle; both return null.
     */
    protected Bundle getAuthorizeParams() {
        return null;
    }

    protected Bundle getRefreshParams() {
        return null;
    }

    /**
     * Request-token step: carries the callback and no token, since none exists yet.
     */
    protected Bundle getRequestParams() {
        Bundle params = new Bundle();
        params.putString("oauth_callback", getOAuthParam("oauth_callback"));
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
        return params;
    }

    /**
     * Used for both profile lookups and posts: includes the token but neither the callback nor the
     * verifier.
     */
    protected Bundle getPostParams() {
        Bundle params = new Bundle();
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_token", getOAuthParam("oauth_token"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
        return params;
    }

    protected void readPreference(Context context, SPSocialProvider provider) {
        provider.setAccessToken(SPConfig.getPreferenceString(context, TOKEN));
        provider.setAccessExpires(SPConfig.getPreferenceLong(context, EXPIRES));
        provider.setAccessSecret(SPConfig.getPreferenceString(context, SECRECT));
    }

    /**
     * The non-short-circuit &= attempts all three writes, and the result is true only if each one
     * succeeded.
     */
    protected boolean savePreference(Context context, SPSocialProvider provider) {
        boolean success = SPConfig.setPreferenceString(context, TOKEN, provider.getAccessToken());
        success &= SPConfig.setPreferenceLong(context, EXPIRES, provider.getAccessExpires());
        success &= SPConfig.setPreferenceString(context, SECRECT, provider.getAccessSecret());
        return success;
    }
}
