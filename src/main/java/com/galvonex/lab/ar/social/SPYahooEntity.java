/*
 * Stores and restores the Yahoo OAuth session in app preferences and supplies the parameter bundle
 * for each OAuth exchange. Every bundle is filled by asking getOAuthParam for a fixed list of
 * keys, so what each method decides is which keys are sent, not their values. readPreference,
 * savePreference and clearPreference all work on the same seven preference keys. The first two
 * cast the provider to SPYahoo to reach the session handle, user GUID, wid and digu flag.
 */
package com.galvonex.lab.ar.social;

import android.content.Context;
import android.os.Bundle;

import com.galvonex.lab.ar.config.SPConfig;

public class SPYahooEntity extends SPOAuthEntity {
    private static final String TAG = SPYahooEntity.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    // Preference keys
    // ///////////////////////////////////////////////
    private static final String TOKEN = "yahoo_access_token";
    private static final String EXPIRES = "yahoo_expires_in";
    private static final String SECRECT = "yahoo_token_secret";
    private static final String HANDLE = "yahoo_session_handle";
    private static final String GUID = "yahoo_user_guid";
    private static final String WID = "yahoo_wretch_wid";
    private static final String DIGU = "yahoo_wretch_digu";
    public static final String XOAUTH_YAHOO_GUID = "xoauth_yahoo_guid";
    private static final String USER_ID = "user_id";
    private static final String SCREEN_NAME = "screen_name";

    @Override
    protected Bundle getRequestParams() {
        // This bundle carries oauth_callback and xoauth_lang_pref but neither oauth_token nor
        // oauth_verifier.
        Bundle params = new Bundle();
        params.putString("oauth_callback", getOAuthParam("oauth_callback"));
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
        params.putString("xoauth_lang_pref", getOAuthParam("xoauth_lang_pref"));
        return params;
    }

    @Override
    protected Bundle getAuthorizeParams() {
        return null;
    }

    @Override
    protected Bundle getAccessParams() {
        // Unlike the request bundle, this one drops the callback and language preference and adds
        // oauth_token and oauth_verifier.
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
    protected Bundle getRefreshParams() {
        // This matches the access bundle except that oauth_session_handle takes the place of
        // oauth_verifier.
        Bundle params = new Bundle();
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_session_handle", getOAuthParam("oauth_session_handle"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_token", getOAuthParam("oauth_token"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
        return params;
    }

    @Override
    protected Bundle getPostParams() {
        // This is the smallest set: consumer key, nonce, signature method, timestamp, token and
        // version, with no callback, verifier or session handle.
        Bundle params = new Bundle();
        params.putString("oauth_consumer_key", getOAuthParam("oauth_consumer_key"));
        params.putString("oauth_nonce", getOAuthParam("oauth_nonce"));
        params.putString("oauth_signature_method", getOAuthParam("oauth_signature_method"));
        params.putString("oauth_timestamp", getOAuthParam("oauth_timestamp"));
        params.putString("oauth_token", getOAuthParam("oauth_token"));
        params.putString("oauth_version", getOAuthParam("oauth_version"));
        return params;
    }

    @Override
    protected void readPreference(Context context, SPSocialProvider p_social) {
        // Fields are restored in the same order savePreference writes them. p_social must be an
        // SPYahoo, or the casts below throw ClassCastException.
        p_social.setAccessToken(SPConfig.getPreferenceString(context, TOKEN));
        p_social.setAccessExpires(SPConfig.getPreferenceLong(context, EXPIRES));
        p_social.setAccessSecret(SPConfig.getPreferenceString(context, SECRECT));
        ((SPYahoo) p_social).setSessionHandle(SPConfig.getPreferenceString(context, HANDLE));
        ((SPYahoo) p_social).setUserGuid(SPConfig.getPreferenceString(context, GUID));
        ((SPYahoo) p_social).setWretchWid(SPConfig.getPreferenceString(context, WID));
        ((SPYahoo) p_social).setDiguEnabled(SPConfig.getPreferenceBoolean(context, DIGU));
    }

    @Override
    protected boolean savePreference(Context context, SPSocialProvider p_social) {
        // The result starts true and is ANDed with each write's result, so one failed write makes
        // the method return false. Because &= does not short-circuit, every later write still
        // runs.
        boolean result = true;
        result &= SPConfig.setPreferenceString(context, TOKEN, p_social.getAccessToken());
        result &= SPConfig.setPreferenceLong(context, EXPIRES, p_social.getAccessExpires());
        result &= SPConfig.setPreferenceString(context, SECRECT, p_social.getAccessSecret());
        result &= SPConfig.setPreferenceString(context, HANDLE, ((SPYahoo) p_social).getSessionHandle());
        result &= SPConfig.setPreferenceString(context, GUID, ((SPYahoo) p_social).getUserGuid());
        result &= SPConfig.setPreferenceString(context, WID, ((SPYahoo) p_social).getWretchWid());
        result &= SPConfig.setPreferenceBoolean(context, DIGU, ((SPYahoo) p_social).isDiguEnabled());
        return result;
    }

    @Override
    protected void clearPreference(Context context) {
        // Each key is overwritten with null, 0L or false rather than removed, and the result of
        // each write is ignored.
        SPConfig.setPreferenceString(context, TOKEN, null);
        SPConfig.setPreferenceLong(context, EXPIRES, 0L);
        SPConfig.setPreferenceString(context, SECRECT, null);
        SPConfig.setPreferenceString(context, HANDLE, null);
        SPConfig.setPreferenceString(context, GUID, null);
        SPConfig.setPreferenceString(context, WID, null);
        SPConfig.setPreferenceBoolean(context, DIGU, false);
    }
}
