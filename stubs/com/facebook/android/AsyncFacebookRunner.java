/*
 * Stand-in for the Facebook Android SDK (com.facebook.android) and its sample session classes,
 * written for this project. The sign-in service is not rebuilt: this plain stand-in lets the
 * project's code run its login, profile request, post dialog and logout without a server.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Bundle;

/**
 * Runs graph requests and logout on a background thread; the listener is called on that thread.
 * The only graph object answered is "me", the profile of the token's user.
 */
public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), listener);
	}

	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters), null);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), null);
				}
			}
		}.start();
	}

	/**
	 * Ends the session: the token is dropped, then the listener gets "true".
	 */
	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	/**
	 * The reply to a graph request: the requested fields ("fields", comma separated, default
	 * all) of the user's profile, or an error object.
	 */
	private String answer(String graphPath, Bundle parameters) throws JSONException {
		String token = parameters.getString("access_token");
		if (token == null) {
			token = mFacebook.getAccessToken();
		}
		if (!graphPath.equals("me")) {
			return error("GraphMethodException", "Unsupported get request: " + graphPath);
		}
		if (!mFacebook.isSessionValid() || !token.equals(mFacebook.getAccessToken())) {
			return error("OAuthException", "An active access token must be used to query information about the current user.");
		}
		JSONObject profile = new JSONObject();
		profile.put("id", Facebook.userIdOf(token));
		String fields = parameters.getString("fields");
		if (fields == null) {
			return profile.toString();
		}
		JSONObject reply = new JSONObject();
		for (String field : fields.split(",")) {
			field = field.trim();
			if (profile.has(field)) {
				reply.put(field, profile.get(field));
			}
		}
		return reply.toString();
	}

	private static String error(String type, String message) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("type", type);
		error.put("message", message);
		return new JSONObject().put("error", error).toString();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
