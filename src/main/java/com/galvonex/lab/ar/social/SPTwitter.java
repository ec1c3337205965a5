/*
 * Signs and sends Twitter OAuth 1.0 requests with HMAC-SHA1, and drives the login, profile lookup
 * and status posting flows through the shared SPTwitterHttpPost search. Login runs request()
 * against the request-token URL. authorize() then shows a web dialog whose completion feeds
 * access(). Each reply lands in mOAuthHttpPostCallback, which picks the next step by the URL that
 * was called. mOAuthEntity holds the OAuth parameters shared by every step, and each signer
 * refreshes the nonce and timestamp before building its signature base. Every sender registers the
 * same callback right before starting, and the callback detaches itself first when a reply
 * arrives.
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

public class SPTwitter extends SPSocialProvider {

    private static final String TAG = SPTwitter.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    public static final String POST_STATUS = "status";

    private static final String CALLBACK_URL = "hipagesogo://success";
    /**
     * Read once when the class loads, so the global config must already be available by then;
     * optString yields an empty string when a key is absent.
     */
    private static final String CONSUMER_KEY = SPEnv.getInstance().getGlobalConfig().optString("oauth_twitter_consumer_key");
    private static final String CONSUMER_SECRET = SPEnv.getInstance().getGlobalConfig().optString("oauth_twitter_consumer_secret");
    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
    static private final String PROFILE_URL = "https://api.twitter.com/1/account/verify_credentials.json";
    private static final String POST_URL = "https://api.twitter.com/1/statuses/update.json";
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";

    /**
     * Limit handed to showEditText together with the prefilled status text.
     */
    private static final int LIMIT_WORDS = 140;

    /**
     * Progress dialog shown only while requestProfileId waits for its reply.
     */
    private Dialog             mRequestDialog;
    /**
     * Either the authorize web dialog or the post editor; addPost reuses whichever one already
     * exists, including the one authorize() created.
     */
    private SPSocialDialog      mSocialDialog;
    private SPTwitterHttpPost.SearchingDialogImpl mOAuthHttpPostDialogImpl;

    /**
     * OAuth parameters for every step: the constructor seeds the fixed ones, and each successful
     * reply merges its fields in.
     */
    private SPTwitterEntity    mOAuthEntity;

    private OAuthAdapter mOAuthAdapter = new OAuthAdapter() {

        // First login step: signs a POST to the request-token URL and sends it with no body.
        public void request() {
            mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
            // Seconds since the epoch, e.g. 12345678 ms becomes 12345.
            mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));

            final String DATA_SEP   = "=";
            final String PARAM_SEP  = "&";
            final String PARAM_ASSN = "\", ";

            Bundle params = mOAuthEntity.getRequestParams();
            // The signed copy carries the callback passed through SPUtil.encodeURL; the raw
            // callback replaces it for the header only after the signature is computed, so these
            // steps must stay in this order.
            params.putString("oauth_callback", SPUtil.encodeURL(CALLBACK_URL));
            // Signature base in OAuth 1.0 form: method, encoded URL and the encoded parameter
            // string, joined by '&'.
            String signBase = "POST" + PARAM_SEP +
                              URLEncoder.encode(REQUEST_TOKEN_URL) + PARAM_SEP;
            String signParam = joinParams(params, SPUtil.encodeURL(DATA_SEP), SPUtil.encodeURL(PARAM_SEP), true);
            signBase += signParam;

            // No token secret exists yet, so the key is the consumer secret plus a bare '&', e.g.
            // secret abc gives key abc&.
            String signKey = CONSUMER_SECRET + PARAM_SEP;
            String signature = getSignature(signBase, signKey);

            params.putString("oauth_signature", signature);
            params.putString("oauth_callback", CALLBACK_URL);
            // The header reads like OAuth a="1", b="2": pairs are joined with =" and then ", so
            // only the final closing quote is added here.
            String request = "OAuth " + joinParams(params, "=\"", PARAM_ASSN, true) + "\"";
            // Register before starting, because searchReturned removes the callback on every
            // reply.
            mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
            mOAuthHttpPostDialogImpl.startOAuthRequest(request, REQUEST_TOKEN_URL, null, null);
        }

        public void refresh() {
        }

        // Opens the web dialog at the authorize URL with the oauth_token that the request-token
        // reply merged into the entity; the result goes to mOAuthDialogListener.
        public void authorize() {
            Context context = getContext();
            String url = AUTHORIZE_URL;
            url += "?oauth_token=" + mOAuthEntity.getOAuthParam("oauth_token");
            CookieSyncManager.createInstance(context);

            mSocialDialog = new SPSocialDialog(context, url, CALLBACK_URL, mOAuthDialogListener, mClickListener);
            mSocialDialog.show();
        }

        // Exchanges the authorized token. The signing key is the consumer secret plus the
        // request-token secret, and the access params carry the oauth_verifier from the dialog.
        // The reply matches none of the named URLs, so searchReturned stores the tokens.
        public void access() {
            mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
            mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));

            final String DATA_SEP   = "=";
            final String PARAM_SEP  = "&";

            Bundle params = mOAuthEntity.getAccessParams();
            String signBase = "POST" + PARAM_SEP +
                              URLEncoder.encode(ACCESS_TOKEN_URL) + PARAM_SEP;
            String signParam = joinParams(params, SPUtil.encodeURL(DATA_SEP), SPUtil.encodeURL(PARAM_SEP), true);
            signBase += signParam;

            String signKey = CONSUMER_SECRET + PARAM_SEP + mOAuthEntity.getOAuthParam("oauth_token_secret");
            String signature = getSignature(signBase, signKey);

            params.putString("oauth_signature", signature);

            final String PARAM_ASSN = "\", ";
            String request = "OAuth " + joinParams(params, "=\"", PARAM_ASSN, true) + "\"";
            mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
            mOAuthHttpPostDialogImpl.startOAuthRequest(request, ACCESS_TOKEN_URL, null, null);
        }
    };

    public SPTwitter(Context context) {
        super(context);

        mOAuthHttpPostDialogImpl = new SPTwitterHttpPost.SearchingDialogImpl(context);
        mOAuthEntity = new SPTwitterEntity();
        // readPreference must run before the two lines that copy getAccessToken and
        // getAccessSecret into the OAuth params.
        mOAuthEntity.readPreference(context, this);
        mOAuthEntity.setOAuthParams("oauth_consumer_key", CONSUMER_KEY);
        mOAuthEntity.setOAuthParams("oauth_signature_method", SIGNATURE_METHOD);
        mOAuthEntity.setOAuthParams("oauth_callback", CALLBACK_URL);
        mOAuthEntity.setOAuthParams("oauth_version", "1.0");
        mOAuthEntity.setOAuthParams("oauth_token", getAccessToken());
        mOAuthEntity.setOAuthParams("oauth_token_secret", getAccessSecret());
    }

    /**
     * Shows the editor prefilled with the status from params; its send button is mClickListener,
     * which signs and posts the text.
     */
    public void addPost(Bundle params) {
        if (mSocialDialog == null)
            mSocialDialog = new SPSocialDialog(getContext(), null, null, null, mClickListener);
        mSocialDialog.show();
        mSocialDialog.showEditText(params.getString(POST_STATUS), LIMIT_WORDS);
    }

    private void hideRequestDialog() {
        if (mRequestDialog != null)
            mRequestDialog.dismiss();
    }

    /**
     * Fetches the signed-in user's id with a signed GET. The wrapping listener removes itself and
     * the progress dialog on either outcome, then hands the id or the error text to the caller.
     */
    public void requestProfileId(OAuthRequestListener listener) {
        mRequestDialog = createDialog(2001);
        mRequestDialog.show();

        OAuthRequestListener oauthListener = new OAuthRequestListener() {

            public void onOAuthRequestSuccess(String text) {
                removeOAuthRequestListener();
                hideRequestDialog();

                SPTwitterHttpPost search = (SPTwitterHttpPost)mOAuthHttpPostDialogImpl.getSearch();
                JSONObject json = search.getResultJson();
                String id = json.optString("id");
                // Also records the profile page by appending screen_name to the fixed prefix.
                setUserHomeUrl("https://twitter.com/#!/" + json.optString("screen_name"));
                listener.onOAuthRequestSuccess(id);
            }

            public void onOAuthRequestFail(String message) {
                removeOAuthRequestListener();
                hideRequestDialog();
                listener.onOAuthRequestFail(message);
            }
        };

        addOAuthRequestListener(oauthListener);

        mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
        mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        final String DATA_SEP   = "=";
        final String PARAM_SEP  = "&";

        Bundle params = mOAuthEntity.getPostParams();
        // GET this time, and the signing key includes the stored token secret.
        String signBase = "GET" + PARAM_SEP +
                          URLEncoder.encode(PROFILE_URL) + PARAM_SEP;
        String signParam = joinParams(params, SPUtil.encodeURL(DATA_SEP, DATA_SEP), SPUtil.encodeURL(PARAM_SEP, PARAM_SEP), true);
        signBase += signParam;

        String signKey = CONSUMER_SECRET + PARAM_SEP + mOAuthEntity.getOAuthParam("oauth_token_secret");
        String signature = getSignature(signBase, signKey);

        params.putString("oauth_signature", signature);

        final String PARAM_ASSN = "\", ";
        String request = "OAuth " + joinParams(params, "=\"", PARAM_ASSN, true) + "\"";
        String url = PROFILE_URL;
        mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
        // The two-argument form sends a GET with the search's own dialog suppressed; this method
        // shows its own dialog instead.
        mOAuthHttpPostDialogImpl.startOAuthRequest(request, url);
    }

    public boolean isAccessTokenValid() {
        // True whenever any token is stored; expiry is not checked.
        return (getAccessToken() != null);
    }

    public void login() {
        mOAuthAdapter.request();
    }

    /**
     * Clears the stored credentials, then rereads them so the provider's token, expiry and secret
     * hold the cleared values before listeners hear of the logout.
     */
    public void logout() {
        Context context = getContext();
        mOAuthEntity.clearPreference(context);
        mOAuthEntity.readPreference(context, this);
        fireOAuthLogout();
    }

    public void requestInitToken() {

    }

    public void requestUserAuth() {

    }

    public void requestAccessToken() {

    }

    public boolean isLoginRequired() {
        return !isAccessTokenValid();
    }

    public void reformSearch(SPSearch search, SPSearch.SearchingDialog dialog) {

    }

    public SPOAuthEntity getEntity() {
        return mOAuthEntity;
    }

    /**
     * Routes every reply. On the success return id, the body is parsed as form pairs, e.g.
     * oauth_token=a&oauth_token_secret=b, and merged into the entity. The called URL then picks
     * the next step: the request token leads to authorize, a post closes the editor, a profile
     * lookup passes the raw text on, and any other URL completes the login.
     */
    private SPSearch.Callback mOAuthHttpPostCallback = new SPSearch.Callback() {

        public boolean searchReturned() {
            // Detaches first; every sender calls addCallback again before it starts.
            mOAuthHttpPostDialogImpl.removeCallback();
            SPTwitterHttpPost search = (SPTwitterHttpPost)mOAuthHttpPostDialogImpl.getSearch();
            String url = search.getSearchUrl();
            if (mOAuthHttpPostDialogImpl.getSearchReturnId() == 10002) {
                Bundle result = splitParams(search.getResultText(), "=", "&", false);
                mOAuthEntity.setOAuthParams(result);

                if (url.equals(REQUEST_TOKEN_URL))
                    mOAuthAdapter.authorize();
                else if (url.equals(POST_URL)) {
                    mSocialDialog.dismiss();
                    fireOAuthPostSuccess();
                }
                else if (url.equals(PROFILE_URL))
                    fireOAuthRequestSuccess(search.getResultText());
                else {
                    Context context = getContext();
                    CookieSyncManager.getInstance().sync();
                    setAccessToken(mOAuthEntity.getOAuthParam("oauth_token"));
                    // Expiry is stored as 0, and the token pair is persisted before listeners are
                    // told of the login.
                    setAccessExpires(0);
                    setAccessSecret(mOAuthEntity.getOAuthParam("oauth_token_secret"));
                    mOAuthEntity.savePreference(context, SPTwitter.this);
                    fireOAuthLoginSuccess();
                    SPUtil.removeAllCookies(context);
                }
            }
            else {
                // Failures map the return id to a message resource. Only profile lookups receive
                // that text; every other URL, posts included, reports a login failure.
                int rid = search.getResponseDialogResId(mOAuthHttpPostDialogImpl.getSearchReturnId());
                if (url.equals(PROFILE_URL))
                    fireOAuthRequestFail(getContext().getString(rid));
                else
                    fireOAuthLoginFail();
            }
            return false;
        }
    };


    /**
     * Receives the authorize dialog's result and merges it so access() can read the verifier;
     * errors and cancel do nothing.
     */
    private OAuthDialogListener mOAuthDialogListener = new OAuthDialogListener() {

        public void onComplete(Bundle params) {
            mOAuthEntity.setOAuthParams(params);
            mOAuthAdapter.access();
        }

        public void onError(String error) {
        }

        public void onCancel() {
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String text = SPUtil.encodeURL(mSocialDialog.getEditText());
            // Any '+' the encoder produced becomes %20, e.g. hi+there becomes hi%20there.
            String encoded = text.replace("+", "%20");

            final String DATA_SEP   = "=";
            final String PARAM_SEP  = "&";

            String dataSep = SPUtil.encodeURL(DATA_SEP, DATA_SEP);
            String paramSep = SPUtil.encodeURL(PARAM_SEP, PARAM_SEP);

            mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
            mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));

            Bundle params = mOAuthEntity.getPostParams();
            // The status is part of the signed parameters but is removed before the header is
            // built.
            params.putString(POST_STATUS, encoded);
            String signBase = "POST" + PARAM_SEP +
                              URLEncoder.encode(POST_URL) + PARAM_SEP;
            String signParam = joinParams(params, dataSep, paramSep, true);
            signBase += signParam;

            String signKey = CONSUMER_SECRET + PARAM_SEP + mOAuthEntity.getOAuthParam("oauth_token_secret");
            String signature = getSignature(signBase, signKey);

            params.putString("oauth_signature", signature);

            // remove status parameter after signature is created
            params.remove(POST_STATUS);

            String request = "OAuth " + joinParams(params, "=\"", "\", ", true) + "\"";

            // The body is status=<encoded text>, sent as raw bytes with no form map.
            String param = String.format("%s=%s", POST_STATUS, encoded);
            mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
            mOAuthHttpPostDialogImpl.startOAuthRequest(request, POST_URL, null, param.getBytes());
        }
    };
}
