/*
 * Implements an OAuth 1.0 social provider with HMAC-SHA1 signing: login asks for a request token
 * when no session handle is stored, and refreshes the access token otherwise. Every network
 * request goes through mOAuthHttpPostDialogImpl and returns to mOAuthHttpPostCallback, which
 * branches on the request URL prefix and starts the next step. Login therefore runs in this order:
 * request token, browser authorization in SPSocialDialog, access token, then credentials saved
 * with savePreference. Posting is chained the same way: addPost first resolves mWretchWid and
 * enables the digu service if needed, each response calls addPost again with the saved
 * mPostStatus, and only then is the edit dialog shown, whose click listener sends the signed POST.
 */
package com.galvonex.lab.ar.social;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * OAuth parameters live in mOAuthEntity, and account state lives in the fields below, which the
 * callback fills before calling savePreference.
 */
public class SPYahoo extends SPSocialProvider {
	private static final String TAG = SPYahoo.class.getSimpleName();
	
	public static final String POST_STATUS = "status";
	public static final String POST_TYPE = "type";

	private static final boolean LOCAL_LOGD = false;

	private static final String APP_ID = "YOUR_YAHOO_APP_ID";
	/**
	 * Consumer key, secret and callback URL are read once from the global configuration when the
	 * class loads.
	 */
	private static final String CONSUMER_KEY = SPEnv.getInstance().getGlobalConfig().optString("oauth_yahoo_consumer_key");
	private static final String CONSUMER_SECRET = SPEnv.getInstance().getGlobalConfig().optString("oauth_yahoo_consumer_secret");
	private static final String CALLBACK_URL = SPEnv.getInstance().getGlobalConfig().optString("oauth_yahoo_callback_url");
	
	private static final String REQUEST_TOKEN_URL = "https://api.login.yahoo.com/oauth/v2/get_request_token";
	private static final String AUTHORIZE_URL = "https://api.login.yahoo.com/oauth/v2/request_auth";	
	private static final String ACCESS_TOKEN_URL = "https://api.login.yahoo.com/oauth/v2/get_token";

	private static final String SIGNATURE_METHOD = "HMAC-SHA1";
	
	/**
	 * Session handle returned with the access token; whether it is null alone decides between a
	 * refresh and a full login.
	 */
	private String mSessionHandle;
	/**
	 * mUserGuid comes from the access-token reply, while mWretchWid and mDiguEnabled are set by
	 * the two setup requests that addPost chains before a post can be sent.
	 */
	private String mUserGuid;
	private String mWretchWid;
	private boolean mDiguEnabled;

	public String getSessionHandle() {
		return mSessionHandle;
	}

	public void setSessionHandle(String session_handle) {
		this.mSessionHandle = session_handle;
	}

	public String getUserGuid() {
		return mUserGuid;
	}

	public void setUserGuid(String user_guid) {
		this.mUserGuid = user_guid;
	}

	public String getWretchWid() {
		return mWretchWid;
	}

	public void setWretchWid(String wretch_wid) {
		this.mWretchWid = wretch_wid;
	}

	public boolean isDiguEnabled() {
		return mDiguEnabled;
	}

	public void setDiguEnabled(boolean digu_enabled) {
		this.mDiguEnabled = digu_enabled;
	}

	public final static String TRANSFORM_URL = "http://wretch.yahooapis.com/v1/profileService";
	public final static String WRETCH_DIGU_SERVICE_URL = "http://wretch.yahooapis.com/v1/diguService";
	public final static String WRETCH_BLOG_SERVICE_URL = "http://wretch.yahooapis.com/v1/blogService";
	
	/**
	 * Length limit handed to the post editor in addPost.
	 */
	private final static int LIMIT_WORDS = 140;

	private SPYahooEntity mOAuthEntity;
	/**
	 * Post waiting to be sent; it is kept so each setup response can call addPost again with it.
	 */
	private Bundle mPostStatus;
	private SPYahooHttpPost.SearchingDialogImpl mOAuthHttpPostDialogImpl;
	private Dialog mRequestDialog;
	/**
	 * Shared by the authorization web dialog and the post editor; the callback dismisses it once a
	 * post succeeds.
	 */
	private SPSocialDialog mSocialDialog;

	/**
	 * Checked as bit masks in addPost: TYPE_DIGU (3) contains the bit of TYPE_WRETCH (1), so a
	 * digu post also needs mWretchWid.
	 */
	public final static int TYPE_WRETCH = 1, TYPE_DIGU = 3;
	
	public SPYahoo(Context context) {
		super(context);
		
		mOAuthEntity = new SPYahooEntity();

		mOAuthHttpPostDialogImpl = new SPYahooHttpPost.SearchingDialogImpl(context);
		
		// Preferences are read before the parameters are seeded, because the token, token secret
		// and session handle below are taken from this provider's state.
		mOAuthEntity.readPreference(context, this);
		mOAuthEntity.setOAuthParams("oauth_consumer_key", CONSUMER_KEY);
		mOAuthEntity.setOAuthParams("oauth_signature_method", SIGNATURE_METHOD);
		mOAuthEntity.setOAuthParams("oauth_callback", CALLBACK_URL);
		mOAuthEntity.setOAuthParams("oauth_version", "1.0");
		mOAuthEntity.setOAuthParams("oauth_token", getAccessToken());
		mOAuthEntity.setOAuthParams("oauth_token_secret", getAccessSecret());
		mOAuthEntity.setOAuthParams("oauth_session_handle", mSessionHandle);
		
	}	
	/**
	 * Only the session handle is checked here, not the access token's expiry.
	 */
	@Override
	public boolean isLoginRequired() {
		if (mSessionHandle == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * With a session handle the token is renewed through refresh; without one the full flow starts
	 * with request.
	 */
	@Override
	public void login() {
		if (mSessionHandle == null) {
			mOAuthAdapter.request();
		} else {
			mOAuthAdapter.refresh();
		}
	}
	/*
	 * Signs the request including the query parameters, but returns only the
	 * OAuth parameters with the signature added.
	 */
	private Bundle getPostParams(String search_url, String http_method, Bundle params) {
		// Each signature needs a fresh nonce and a timestamp in seconds, so both are reset in the
		// entity before its parameters are read.
		mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
		mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
		Bundle post = mOAuthEntity.getPostParams();
		Bundle top = post;
		
		// Query parameters are signed together with the OAuth ones, but in a copy, so post keeps
		// only the OAuth parameters that callers put in the URL or header.
		if (params != null) {
			top = new Bundle(post);
			top.putAll(params);
		}
		
		String url_amp = SPUtil.encodeURL("&");		
		String url_eql = SPUtil.encodeURL("=");
		
		// The base string is the method, the encoded URL and the parameter string joined by '&';
		// joining with encoded separators turns the whole parameter list into one encoded
		// component.
		String base_string = http_method + "&" + URLEncoder.encode(search_url) + "&";

		base_string += joinParams(top, url_eql, url_amp, true);
                
        // The signing key is the consumer secret and the current token secret joined by '&'.
        String secret = CONSUMER_SECRET + "&" + mOAuthEntity.getOAuthParam("oauth_token_secret");

        String signature = getSignature(base_string, secret);		
		post.putString("oauth_signature", signature);

		return post;
	}
	/**
	 * The token steps are driven by mOAuthAdapter, so these hooks are empty.
	 */
	@Override
	public void requestInitToken() {
	}	
	@Override
	public void requestUserAuth() {
	}
	@Override
	public void requestAccessToken() {
	}	
	/**
	 * Maps mUserGuid to a mWretchWid; the callback's TRANSFORM_URL branch stores the result and
	 * resumes addPost.
	 */
	private void transformWretchWid() {
		String search_url = TRANSFORM_URL + "/" + mUserGuid + "/idTransformation";
		String http_method = "GET";
		Bundle params = this.getPostParams(search_url, http_method, null);

		//oauth_token is appended separately below
		params.remove("oauth_token");
		
 		//wretch needs params in the querying string
		String get_url = joinParams(params, "=", "&", true);
		get_url += "&" + String.format("%s=%s", "oauth_token", mOAuthEntity.getOAuthParam("oauth_token"));
	
		mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
		mOAuthHttpPostDialogImpl.startRequest(null, search_url + "?" + get_url);
		
	}
	
	/**
	 * Enables the digu service for mUserGuid; the callback's WRETCH_DIGU_SERVICE_URL branch then
	 * sets mDiguEnabled and resumes addPost.
	 */
	private void enableWretchDigu() {
		String search_url = WRETCH_DIGU_SERVICE_URL + "/" + mUserGuid;
		String http_method = "GET";
		Bundle params = this.getPostParams(search_url, http_method, null);

		//oauth_token is appended separately below
		params.remove("oauth_token");
		
 		//wretch needs params in the querying string
		String get_url = joinParams(params, "=", "&", true);
		get_url += "&" + String.format("%s=%s", "oauth_token", mOAuthEntity.getOAuthParam("oauth_token"));
	
		mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
		mOAuthHttpPostDialogImpl.startRequest(null, search_url + "?" + get_url);
	}
	/**
	 * The empty qs bundle is signed and then merged, so the query string carries only the OAuth
	 * parameters.
	 */
	private void queryBlogArticle() {
		String search_url = WRETCH_BLOG_SERVICE_URL + "/" + mUserGuid + "/" + "article" + "/" + "21918452";
		String http_method = "GET";

		Bundle qs = new Bundle(); //query string
		Bundle params = this.getPostParams(search_url, http_method, qs);
		params.putAll(qs);

		//oauth_token is appended separately below
		params.remove("oauth_token");
		
 		//wretch needs params in the querying string
		String get_url = joinParams(params, "=", "&", true);
		get_url += "&" + String.format("%s=%s", "oauth_token", mOAuthEntity.getOAuthParam("oauth_token"));
	
		mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
		mOAuthHttpPostDialogImpl.startRequest(null, search_url + "?" + get_url);
	}
	@Override
	public void addPost(Bundle status) {
		mPostStatus = status;
		// A null status defaults to TYPE_DIGU, so resolving ids runs both setup steps.
		int post_type = (mPostStatus == null) ? SPYahoo.TYPE_DIGU : mPostStatus.getInt(POST_TYPE);
		// For TYPE_DIGU, 3 | 1 is 3, so mWretchWid is fetched first; for TYPE_WRETCH, 1 | 3 is 3,
		// not 1, so the digu step is skipped.
		if ((post_type | TYPE_WRETCH) == post_type && mWretchWid == null) {
			transformWretchWid();
		} else if ((post_type | TYPE_DIGU) == post_type && mDiguEnabled == false) {
			enableWretchDigu();
		} else if (mPostStatus == null) { 
			
			// Setup is finished with nothing to post, so listeners, such as the one from
			// requestProfileId, receive the user GUID.
			fireOAuthRequestSuccess(mUserGuid);
			
		} else {

			// The editor dialog is created once and reused; its click listener sends the post.
			if (mSocialDialog == null) { 
				mSocialDialog = new SPSocialDialog(getContext(), null, null, null, mClickListener);
			}
			mSocialDialog.show();
			mSocialDialog.showEditText(status.getString(POST_STATUS), LIMIT_WORDS);

		}
	}

	@Override
	public boolean isAccessTokenValid() {
		// getAccessExpires is compared in milliseconds, matching the callback's oauth_expires_in
		// times 1000.
		if (getAccessToken() != null && System.currentTimeMillis() < getAccessExpires()) {
			return true;
		}
		return false;
	}
	@Override
	public void logout() {
		
		Context context = getContext();
		// Stored credentials are cleared and read back, and then cookies are removed so the next
		// authorization page starts without a session.
		mOAuthEntity.clearPreference(context);
		mOAuthEntity.readPreference(context, this);

		this.fireOAuthLogout();

		SPUtil.removeAllCookies(context);
	}
	private void hideRequestDialog() {
		if (mRequestDialog != null) {
			mRequestDialog.dismiss();
		}
	}

	@Override
	public void requestProfileId(final SPSocialProvider.OAuthRequestListener listener) {
		// The progress dialog stays up until the one-shot listener below hides it on success or
		// failure.
		mRequestDialog = createDialog(2001);
		mRequestDialog.show();

		// Calls removeOAuthRequestListener and hides the dialog before forwarding the result; on
		// success the caller gets mUserGuid, and the home URL is built from mWretchWid.
		SPSocialProvider.OAuthRequestListener l = new SPSocialProvider.OAuthRequestListener() {
			@Override
			public void onOAuthRequestSuccess(String response) {
				SPYahoo.this.removeOAuthRequestListener();
				SPYahoo.this.hideRequestDialog();
				String id = mUserGuid;
				SPYahoo.this.setUserHomeUrl("http://www.wretch.cc/digu/" + mWretchWid);
				listener.onOAuthRequestSuccess(id);
			}

			@Override
			public void onOAuthRequestFail(String error) {
				SPYahoo.this.removeOAuthRequestListener();
				SPYahoo.this.hideRequestDialog();
				listener.onOAuthRequestFail(error);
			}
		};
		addOAuthRequestListener(l);

		//a null status only resolves the user's ids
		addPost(null);
	}
	
    /**
     * Holds the three signed token requests and the authorization step; each reply comes back to
     * mOAuthHttpPostCallback, which picks the next step from the request URL.
     */
    private SPSocialProvider.OAuthAdapter mOAuthAdapter = new SPSocialProvider.OAuthAdapter() {
        @Override
        public void request() {

			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30) );
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000) );
			// The language preference is read from the oauth_language string resource.
			mOAuthEntity.setOAuthParams("xoauth_lang_pref", 
					getContext().getString(SPEnv.getResourceId(getContext(), "string", "oauth_language")));

			Bundle params = mOAuthEntity.getRequestParams();
        	// oauth_callback is put in encoded form for the signature and reset to the plain URL
        	// before the query string is joined.
        	params.putString("oauth_callback", SPUtil.encodeURL(CALLBACK_URL));

			final String
			url_amp = SPUtil.encodeURL("&"),
			url_eql = SPUtil.encodeURL("=");
			
			String base_string = "GET" + "&" + URLEncoder.encode(REQUEST_TOKEN_URL) + "&";
			
			base_string += joinParams(params, url_eql, url_amp, true);
            
            // No token exists yet, so the key is the consumer secret followed by '&' with an empty
            // token secret.
            String secret = CONSUMER_SECRET + "&",
            	   signature = getSignature(base_string, secret);
			
        	params.putString("oauth_signature", signature);
        	params.putString("oauth_callback", CALLBACK_URL);
        	
    		String param_str = joinParams(params, "=", "&", true);

			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startRequest(null,  REQUEST_TOKEN_URL + "?" + param_str);
        }
        
        @Override
        public void refresh() { 
        	
			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30) );
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000) );
			// Refresh signs with the stored token secret, and its reply is handled by the
			// callback's final branch like a normal access-token reply.
			Bundle params = mOAuthEntity.getRefreshParams();

			final String
			url_amp = SPUtil.encodeURL("&"),
			url_eql = SPUtil.encodeURL("=");
			
			String base_string = "GET" + "&" + SPUtil.encodeURL(ACCESS_TOKEN_URL) + "&";
			
			base_string += joinParams(params, url_eql, url_amp, true);
            
            String secret = CONSUMER_SECRET + "&"
            			+ mOAuthEntity.getOAuthParam("oauth_token_secret"),
            	   signature = getSignature(base_string, secret);
			
        	params.putString("oauth_signature", signature);

    		String param_str = joinParams(params, "=", "&", true);

			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startRequest(null,  ACCESS_TOKEN_URL + "?" + param_str);
				
        	
        }

        @Override
        public void authorize() { 
        	
        	// Opens the authorization URL from the request-token reply;
        	// mOAuthDialogListener.onComplete then stores the returned values and calls access.
        	Context context = SPYahoo.this.getContext();

        	String authorize_url = SPUtil.decodeURL(mOAuthEntity.getOAuthParam("xoauth_request_auth_url"));
        	// CookieSyncManager has to be created before the callback's token branch calls
        	// getInstance.
        	CookieSyncManager.createInstance(context);
			mSocialDialog = new SPSocialDialog(context, authorize_url, CALLBACK_URL, mOAuthDialogListener, mClickListener);
			mSocialDialog.show();
        	
        }
        @Override
        public void access() {
        	
			mOAuthEntity.setOAuthParams("oauth_nonce", getNewNonce(30));
			mOAuthEntity.setOAuthParams("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
			// Exchanges the authorized request token for an access token, with the request token's
			// secret in the signing key.
			Bundle params = mOAuthEntity.getAccessParams();

			final String
			url_amp = SPUtil.encodeURL("&"),
			url_eql = SPUtil.encodeURL("=");
			
			String base_string = "GET" + "&" + SPUtil.encodeURL(ACCESS_TOKEN_URL) + "&";
			
			base_string += joinParams(params, url_eql, url_amp, true);
            
            String secret = CONSUMER_SECRET + "&"
            			+ mOAuthEntity.getOAuthParam("oauth_token_secret"),
            	   signature = getSignature(base_string, secret);
			
        	params.putString("oauth_signature", signature);

    		String param_str = joinParams(params, "=", "&", true);

			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			mOAuthHttpPostDialogImpl.startRequest(null,  ACCESS_TOKEN_URL + "?" + param_str);
			
			
        }
    };
    
    
    
	private SPSearch.Callback mOAuthHttpPostCallback = new SPSearch.Callback() {
		public boolean searchReturned() {

			// The callback is removed first, and every request adds it again before starting.
			mOAuthHttpPostDialogImpl.removeCallback();

			final int id = mOAuthHttpPostDialogImpl.getSearchReturnId();
			
			//10002 marks a successful request
			if (id == 10002) {

				
				SPYahooHttpPost oauth = (SPYahooHttpPost) mOAuthHttpPostDialogImpl.getSearch();
				final String search_url = oauth.getSearchUrl();
				final Context context = getContext();

				// Replies from the three service endpoints are not key=value token replies, so
				// only token responses are split into the entity.
				if (search_url.startsWith(TRANSFORM_URL) || search_url.startsWith(WRETCH_DIGU_SERVICE_URL) || search_url.startsWith(WRETCH_BLOG_SERVICE_URL)) {
					;
				} else {	
					Bundle b = SPSocialProvider.splitParams(oauth.getResultText(), "=", "&", false);
					mOAuthEntity.setOAuthParams(b);
				}

				// The messages URL shares the WRETCH_DIGU_SERVICE_URL prefix, so it must be tested
				// before the enable branch, or a sent post would be taken for an enable reply.
				if (mUserGuid != null 
						&& search_url.startsWith(WRETCH_DIGU_SERVICE_URL + "/" + mUserGuid + "/" + "messages")) {
						
						SPYahoo.this.mSocialDialog.dismiss();
						fireOAuthPostSuccess();
				
				} else if (search_url.startsWith(REQUEST_TOKEN_URL)) {

					// A request token is in hand, so the user is sent to authorization.
					mOAuthAdapter.authorize();

				} else if (search_url.startsWith(WRETCH_BLOG_SERVICE_URL)) {
					SPYahoo.this.mSocialDialog.dismiss();

					fireOAuthPostSuccess();
					
				} else if (search_url.startsWith(TRANSFORM_URL)) {
					// Setup results are saved, then addPost resumes with the same pending status.
					mWretchWid = oauth.getWretchWid();
        	        mOAuthEntity.savePreference(context, SPYahoo.this);
					addPost(mPostStatus);
				} else if (search_url.startsWith(WRETCH_DIGU_SERVICE_URL)) {
					mDiguEnabled = true;
        	        mOAuthEntity.savePreference(context, SPYahoo.this);
					addPost(mPostStatus);
				} else {
					
					//request access token
					if (getAccessToken() == null) { 
						// Cookies are synced only on a first login, when no access token was held.
						CookieSyncManager.getInstance().sync();
					}

					SPYahoo.this.setAccessToken(mOAuthEntity.getOAuthParam("oauth_token"));
					// oauth_expires_in is in seconds; for example, 3600 gives an expiry one hour
					// from now, in milliseconds.
					SPYahoo.this.setAccessExpires(System.currentTimeMillis() + Long.parseLong(mOAuthEntity.getOAuthParam("oauth_expires_in"))*1000);
					SPYahoo.this.setAccessSecret(mOAuthEntity.getOAuthParam("oauth_token_secret"));
					SPYahoo.this.setSessionHandle(mOAuthEntity.getOAuthParam("oauth_session_handle"));
					SPYahoo.this.setUserGuid(mOAuthEntity.getOAuthParam("xoauth_yahoo_guid"));
					
					SPYahoo.this.mOAuthEntity.savePreference(context, SPYahoo.this);

	                fireOAuthLoginSuccess();

	                SPUtil.removeAllCookies(context);
				}
			} else {
				// Any other return id is reported as a login failure, including failed post and
				// setup requests.
				fireOAuthLoginFail();
			}
			return false;
		}
	};

	@Override
	public SPOAuthEntity getEntity() {
		return mOAuthEntity;
	}

	@Override
	public void reformSearch(SPSearch search, SPSearch.SearchingDialog sd) {
		
	}
    
	private SPSocialProvider.OAuthDialogListener mOAuthDialogListener = new SPSocialProvider.OAuthDialogListener() {
		public void onComplete(final Bundle values) {
			// Values returned by the authorization page are merged into the entity so that access
			// can sign with them.
			mOAuthEntity.setOAuthParams(values);
			mOAuthAdapter.access();
		}
		public void onError(final String error) {}
		public void onCancel() {}

	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() { 
        public void onClick(final View dialog) {  

        	Resources res = getContext().getResources();

        	final String text = mSocialDialog.getEditText();
        	
			int post_type = mPostStatus.getInt(POST_TYPE);
 
			String article_url;
			// Any type other than TYPE_DIGU goes to the articles endpoint.
			if (post_type == TYPE_DIGU) {
				article_url = WRETCH_DIGU_SERVICE_URL + "/" + mUserGuid + "/" + "messages";
			} else {
				article_url = WRETCH_BLOG_SERVICE_URL + "/" + mUserGuid + "/" + "articles";
			}
			
			String http_method = "POST";
			
			Bundle qs = new Bundle(); //query string
			
			if (post_type == TYPE_DIGU) {
				qs.putString("digu_id", "0");
			} else {
				
				/*
				 * current time
				 */
				Calendar cal = Calendar.getInstance();

				qs.putString("year", String.valueOf(cal.get(Calendar.YEAR)));
				// Calendar.MONTH is zero-based, so March is 2 and is sent as 3.
				qs.putString("month", String.valueOf(cal.get(Calendar.MONTH) + 1));
				qs.putString("day", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				qs.putString("hour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
				qs.putString("minute", String.valueOf(cal.get(Calendar.MINUTE)));
				
				qs.putString("class_id", "25");
				qs.putString("category_id", "0"); //no category
				qs.putString("isCover", "0");
				qs.putString("allow_comment", "1"); //allow comment
				qs.putString("auto_correct", "0"); //no
				qs.putString("ai", "0"); //no
				qs.putString("isCloak", "0"); //no
				qs.putString("FriendGroup", ""); //no group
			}	 

			// qs is included in the signature but sent only in the URL query string below.
			Bundle params = SPYahoo.this.getPostParams(article_url, http_method, qs);
			
			//oauth_token is appended separately below
			params.remove("oauth_token");
			
	 		//OAuth params go into the Authorization header
			String auth_str = "OAuth realm=\"yahooapis.com\", ";
			// With the separators =" and ", plus one closing quote, two entries come out as a="1",
			// b="2".
			auth_str += joinParams(params, "=\"", "\", ", true) + "\"";
	 		
			auth_str += ", " + String.format("%s=\"%s\"", "oauth_token", mOAuthEntity.getOAuthParam("oauth_token"));

			String xml_str = null;
			try {
				// The raw template is filled by String.format, first with mWretchWid and then with
				// the edited text.
				xml_str = String.format(new String(SPFile.readData(res.openRawResource(post_type == TYPE_DIGU ? 
						SPEnv.getResourceId(SPYahoo.this.getContext(), "raw", "digu_messasges") :
						SPEnv.getResourceId(SPYahoo.this.getContext(), "raw", "wretch_articles")))),
						SPYahoo.this.mWretchWid, 
						text);
			} catch (Resources.NotFoundException e) {
			} catch (IOException e) {
			}
	 		
	 		xml_str = xml_str.replace("<tburl>", "<tburl>&id=");
	 		
	 		String get_url = joinParams(qs, "=", "&", true);
			mOAuthHttpPostDialogImpl.addCallback(mOAuthHttpPostCallback);
			// Sends the header, URL and body bytes; the reply comes back to
			// mOAuthHttpPostCallback, whose messages or blog branch reports the post.
			mOAuthHttpPostDialogImpl.startOAuthRequest(auth_str, 
					article_url + "?" + get_url, 
					null,
					xml_str.getBytes());
			
        }
    };
    
}
