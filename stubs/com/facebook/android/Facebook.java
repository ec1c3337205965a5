/*
 * Stand-in for the Facebook Android SDK (com.facebook.android) and its sample session classes,
 * written for this project. The sign-in service is not rebuilt: this plain stand-in lets the
 * project's code run its login, profile request, post dialog and logout without a server.
 */
package com.facebook.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The session of one app id. Login issues a token made on this device; the dialogs complete on the
 * next turn of the main loop, as after a user's tap.
 */
public class Facebook {
	/** Lifetime of a token, in seconds. */
	private static final long EXPIRES_IN = 60L * 24 * 3600;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	void setAccessToken(String token) {
		mAccessToken = token;
	}

	void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * A token is held and, if it has an expiry, that is still to come.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Logs in: a new token for this app id with the given permissions, valid for EXPIRES_IN
	 * seconds. Without an app id the login is refused.
	 */
	public void authorize(Activity activity, final String[] permissions, int activityCode, final DialogListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAppId == null || mAppId.length() == 0) {
					listener.onFacebookError(new FacebookError("Invalid application id"));
					return;
				}
				byte[] nonce = new byte[16];
				new SecureRandom().nextBytes(nonce);
				mAccessToken = mAppId + "|" + toHex(nonce);
				mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
				Bundle values = new Bundle();
				values.putString("access_token", mAccessToken);
				values.putString("expires_in", String.valueOf(EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Runs a dialog. "stream.publish" publishes the post for the token's user and completes with
	 * its post_id; it needs a valid session.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!action.equals("stream.publish")) {
					listener.onError(new DialogError("Unsupported dialog: " + action));
					return;
				}
				String token = parameters.getString("access_token");
				if (token == null) {
					token = mAccessToken;
				}
				if (!isSessionValid() || !token.equals(mAccessToken)) {
					listener.onFacebookError(new FacebookError("Invalid access token"));
					return;
				}
				Bundle values = new Bundle();
				values.putString("post_id", userIdOf(token) + "_" + System.currentTimeMillis());
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The user id a token belongs to: a number taken from the token's SHA-1 digest.
	 */
	static String userIdOf(String token) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(token.getBytes("UTF-8"));
			long id = 0;
			for (int i = 0; i < 6; i++) {
				id = (id << 8) | (digest[i] & 0xff);
			}
			return Long.toString(100000000000000L + id % 900000000000000L);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
