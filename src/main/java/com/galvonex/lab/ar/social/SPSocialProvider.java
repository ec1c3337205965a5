/*
 * Base class for OAuth social-site providers: it keeps a weakly held Context, the access token,
 * its expiry and secret, and one listener per event kind, while subclasses implement login, logout
 * and the token and API requests. Subclasses store the results through the setters and report
 * outcomes through the fire methods, which reach whichever listener was last added. touch hands
 * this provider to the entity's readPreference. Static helpers build and parse parameter strings,
 * make nonces, drop expired cookies and compute HMAC-SHA1 signatures for request signing.
 */
package com.galvonex.lab.ar.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPUtil;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;


import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

// an abstract implementation of social site
public abstract class SPSocialProvider {
	
	// ---------- Constants ----------
	public static final String COOKIE_DELIMITER = "#35t70734fh6vfuq4$";
	
	/**
	 * Ids accepted by createDialog; any other id makes it return null.
	 */
	public static final int DIALOG_ID_LOGOUT = 2000;
	public static final int DIALOG_ID_REQUEST_API = 2001;
	public static final int DIALOG_ID_REQUEST_FAILED = 2002;
	
	/**
	 * Nonce alphabet of 62 characters: digits, then lower-case, then upper-case letters.
	 */
	private static final char[] NONCE_CHARS = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	// ---------- Fields ----------
	// runtime environment
	private WeakReference<Context> mContext;
	/**
	 * Token state is null or 0 until a subclass or the entity sets it through the setters below.
	 */
	private String mAccessToken;
	private long mAccessExpires;
	private String mAccessSecret;
	
	// events
	private OAuthLoginListener mOAuthLoginListener;
	/**
	 * Each slot holds at most one listener, and an add call replaces whatever was there.
	 */
	private OAuthLogoutListener mOAuthLogoutListener;
	private OAuthPostListener mOAuthPostListener;
	private OAuthRequestListener mOAuthRequestListener;
	
	// links
	private String mUserHomeUrl;
	
	
	// ---------- Abstract Methods ----------
	/**
	 * Generate query string about all api to be requested
	 * @param bundle
	 */
	public abstract void addPost(Bundle bundle);
	
	/**
	 * Check current login state
	 */
	public abstract boolean isLoginRequired();
	
	/**
	 * Check if valid access token existed
	 */
	public abstract boolean isAccessTokenValid();
	
	/**
	 * Login proviser
	 */
	public abstract void login();

	/**
	 * Logout proviser<br>
	 * Should call setAccessToken(null) to invalid token
	 */
	public abstract void logout();
	
	/**
	 * Request authorization
	 */
	public abstract void requestUserAuth();
	
	/**
	 * Fetch profile name to display
	 * @param listner
	 */
	public abstract void requestProfileId(OAuthRequestListener listner);

	/**
	 * Fetch initial token
	 */
	public abstract void requestInitToken();

	/**
	 * Fetch access token<br>
	 * Should call setAccessToken, setAccessExpires, setAccessSecret after receiving token
	 */
	public abstract void requestAccessToken();
	
	/**
	 * Get OAuth entity of social site
	 */
	public abstract SPOAuthEntity getEntity();
	
	public abstract void reformSearch(SPSearch search, SPSearch.SearchingDialog diag);
	
	
	// ---------- Implemented Methods ----------
	public SPSocialProvider(Context context) {
		// Held weakly so the provider does not keep the Context alive, which means getContext can
		// return null once the Context is collected.
		mContext = new WeakReference<Context>(context);
	}
	
	/**
	 * Return the internal dialog
	 * @param id
	 */
	public Dialog createDialog(int id) {
		// Every case below uses this Context, so it must still be reachable when a dialog is
		// built.
		Context context = mContext.get();
		Dialog diag = null;
		switch (id) {
		case DIALOG_ID_LOGOUT: {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(SPEnv.getResourceId(context, "string", "social_dial_request_logout")));
			// The dialog cannot be cancelled and shows a spinner, so the caller must dismiss it
			// when the request ends.
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			
			diag = dialog;
		} break;
		case DIALOG_ID_REQUEST_API: {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(SPEnv.getResourceId(context, "string", "social_dial_request_api")));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			
			diag = dialog;
		} break;
		case DIALOG_ID_REQUEST_FAILED: {
			// Alert with no title; only the failure message string is shown.
			diag = SPUtil.createAlertDialog(context, null, context.getString(SPEnv.getResourceId(context, "string", "social_dial_request_failed")));
		} break;
		}
		
		return diag;
	}
	
	public Context getContext() {
		return mContext.get();
	}
	
	/**
	 * Link to the user's home page
	 */
	public String getUserHomeUrl() {
		return mUserHomeUrl;
	}
	public void setUserHomeUrl(String url) {
		mUserHomeUrl = url;
	}
	
	/**
	 * Reload the stored token from the entity's preferences
	 */
	public void touch() {
		// With no entity nothing is reloaded and the current token fields stay as they are.
		SPOAuthEntity entity = getEntity();
		if (entity != null) {
			entity.readPreference(getContext(), this);
		}
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	public void setAccessToken(String token) {
		mAccessToken = token;
	}
	
	public long getAccessExpires() {
		return mAccessExpires;
	}
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}
	public void setAccessSecret(String secret) {
		mAccessSecret = secret;
	}
	
	/**
	 * Listener should be added in provider's login().
	 * @param listener
	 */
    public final void addOAuthLoginListener(OAuthLoginListener listener) {
    	mOAuthLoginListener = listener;
    }
    public final void removeOAuthLoginListener() {
    	mOAuthLoginListener = null;
    }
    public final void fireOAuthLoginSuccess() {
        // Each fire method does nothing when no listener is registered.
        if (mOAuthLoginListener != null) mOAuthLoginListener.onOAuthLoginSuccess();
    }
    public final void fireOAuthLoginFail() {
        if (mOAuthLoginListener != null) mOAuthLoginListener.onOAuthLoginFail();
    }
    
    /**
     * Listener should be added in provider's logout().
     * @param listener
     */
    public final void addOAuthLogoutListener(OAuthLogoutListener listener) {
    	mOAuthLogoutListener = listener;
    }
    public final void removeOAuthLogoutListener() {
    	mOAuthLogoutListener = null;
    }
    public final void fireOAuthLogout() {
        if (mOAuthLogoutListener != null) mOAuthLogoutListener.onOAuthLogout();
    }
    
    /**
     * Listener should be added in provider's post().
     * @param listener
     */
    public final void addOAuthPostListener(OAuthPostListener listener) {
    	mOAuthPostListener = listener;
    }
    public final void removeOAuthPostListener() {
    	mOAuthPostListener = null;
    }
    public final void fireOAuthPostSuccess() {
        if (mOAuthPostListener != null) mOAuthPostListener.onOAuthPostSuccess();
    }
    public final void fireOAuthPostFail() {
        if (mOAuthPostListener != null) mOAuthPostListener.onOAuthPostFail();
    }
    
    /**
     * Listener should be added in provider's request().
     * @param listener
     */
    public final void addOAuthRequestListener(OAuthRequestListener listener) {
    	mOAuthRequestListener = listener;
    }
    public final void removeOAuthRequestListener() {
    	mOAuthRequestListener = null;
    }
    public final void fireOAuthRequestSuccess(String response) {
        if (mOAuthRequestListener != null) mOAuthRequestListener.onOAuthRequestSuccess(response);
    }
    public final void fireOAuthRequestFail(String errorMsg) {
        if (mOAuthRequestListener != null) mOAuthRequestListener.onOAuthRequestFail(errorMsg);
    }
    
    
	
	public static Bundle parseUrlParams(String query, String scheme) {
		String tmpUrl = query.replace(scheme, "http");
		Bundle param = null;
		try {
			URL url = new URL(tmpUrl);
			// A URL without a query gives getQuery null, which splitParams turns into an empty
			// Bundle.
			param = splitParams(url.getQuery(), "=", "&", false);
		} catch (MalformedURLException e) {
			
		}
		return param;
	}
	
	/**
	 * Keys are sorted, so {b=2, a=1} with "=" and "&" gives "a=1&b=2", the ordering an OAuth
	 * signature base string needs. A null or empty Bundle gives "". When ecoded is true only the
	 * values are encoded, not the keys.
	 */
	public static String joinParams(Bundle param, String splitter, String delim, boolean ecoded) {
		String text = "";
		if (param != null) {
			StringBuilder first = new StringBuilder();
			List<String> keys = new ArrayList<String>(param.keySet());
			Collections.sort(keys);
			boolean init = true;
			for (String k : keys) {
				// The delimiter goes before every pair except the first, so the result has no
				// leading or trailing delimiter.
				if (init) init = false;
				else first.append(delim);
				String v = param.getString(k);
				if (ecoded) v = SPUtil.encodeURL(v, null);
				first.append(k).append(splitter).append(v);
			}
			text = first.toString();
		}
		return text;
	}
	
	public static Bundle splitParams(String text, String splitter, String delim, boolean decoded) {
		Bundle param = new Bundle();
		if (text != null) {
			// Both the splitter and the delimiter are regular expressions here because
			// String.split is used.
			String[] pairs = text.split(delim);
			for (String pair : pairs) {
				String[] kv = pair.split(splitter);
				// A pair with no splitter or an empty value is skipped, so "a=&b=2" keeps only b.
				// For "a=x=y" only "x" is kept. A repeated key keeps its last value.
				if (kv.length > 1) {
					String v = kv[1];
					if (decoded) v = SPUtil.decodeURL(v, null);
					param.putString(kv[0], v);
				}
			}
		}
		return param;
    }
	
	// refer to OAuth spec
	public final static String getNewNonce(int length) { 
		// Each character is drawn independently from NONCE_CHARS with SecureRandom, and a length
		// of 0 returns "".
		StringBuffer buf = new StringBuffer(); 
		SecureRandom rand = new SecureRandom(); 
		int l = NONCE_CHARS.length;
		for (int i = 0; i < length; i++) { 
			buf.append(NONCE_CHARS[rand.nextInt(l)]); 
		} 
		return buf.toString(); 
	} 
	
	/**
	 * The entities are the ";"-separated parts of one cookie. Attribute names are trimmed but
	 * values are not, and the lookup matches only the lower-case "expires". The result is epoch
	 * milliseconds, or 0 when the attribute is absent, empty or unparseable.
	 */
	public final static long getExpires(String[] entities) {
		Map<String, String> map = new HashMap<String, String>();
		for (String kv : entities) {
			String[] split = kv.split("=");
			// attributes without a value (e.g. HttpOnly, Secure) are skipped
			if (split.length > 1) {
				map.put(split[0].trim(), split[1]);
			}
		}
		long expires = 0;
		String v = map.get("expires");
		if (v != null && v.length() > 0) {
			try {
				// DateUtils.parseDate tries its default HTTP date formats, and a failure leaves
				// expires at 0.
				expires = DateUtils.parseDate(v).getTime();
			} catch (DateParseException e) {
				
			}
		}
		return expires;
	}
	
	public final static List<String> getNonExpiredCookies(String cookies, String delim) {
		List<String> tokens = null;
		String[] rawTokens;
		// The delimiter is quoted so it is matched literally. A null cookie string returns null
		// rather than an empty list.
		if (cookies != null && (rawTokens = cookies.split(Pattern.quote(delim))).length > 0) {
			tokens = new ArrayList<String>();
			long now = System.currentTimeMillis();
			for (String raw : rawTokens) {
				String[] split = raw.split(";");
				long expires = getExpires(split);
				// An expiry of 0, meaning no parseable expires attribute, keeps the cookie. For
				// example "a=2; HttpOnly" is kept, but a cookie whose expires date is in the past
				// is dropped.
				if (expires == 0 || expires > now) {
					// Only the leading name=value part is kept; its attributes are discarded.
					tokens.add(split[0]);
				}
			}
		}
		return tokens;
	}
	
	public final static String getSignature(String basicString, String apiKey) {
		// The key bytes and the message bytes both use the platform default charset, so non-ASCII
		// input depends on it.
		SecretKeySpec key = new SecretKeySpec(apiKey.getBytes(), "HmacSHA1");
		
		String signature = null;
		try {
			Mac mac = Mac.getInstance(key.getAlgorithm());
			mac.init(key);
	
			byte[] sig = mac.doFinal(basicString.getBytes());
			// The 20-byte HMAC-SHA1 digest is Base64-encoded with flag 0, and either caught
			// exception leaves the result null.
			signature = SPUtil.base64EncodeToString(sig, 0);
		} catch (NoSuchAlgorithmException e) {
			
		} catch (InvalidKeyException e) {
			
		}
		return signature;
	}
	
	
	// ---------- Interfaces ----------
	public interface OAuthAdapter {
		public void authorize();
		public void access();
		public void request();
		public void refresh();
	}
	
	/**
	 * Callbacks with a result Bundle, an error message or a cancel.
	 */
	public interface OAuthDialogListener {
		public void onComplete(Bundle values);
		
		public void onError(String e);
		public void onCancel();
	}

	public interface OAuthLoginListener {
		/** called when login (authorize() and access()) are successful */
		public void onOAuthLoginSuccess();
		/** called when access failed */
		public void onOAuthLoginFail();
	}
	
	public interface OAuthLogoutListener {
		public void onOAuthLogout();
	}
	
	public interface OAuthPostListener {
		/** called when request() are successful */
		public void onOAuthPostSuccess();
		/** called when request failed */
		public void onOAuthPostFail();
	}
	
	/**
	 * Also the type requestProfileId takes, so profile lookups report through the same success and
	 * failure pair.
	 */
	public interface OAuthRequestListener {
		/** called when request() are successful */
		public void onOAuthRequestSuccess(String response);
		/** called when request failed */
		public void onOAuthRequestFail(String msg);
	}
}
