/*
 * Stand-in for the Facebook Android SDK (com.facebook.android) and its sample session classes,
 * written for this project. The sign-in service is not rebuilt: this plain stand-in lets the
 * project's code run its login, profile request, post dialog and logout without a server.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.util.Log;

/**
 * A request listener that only logs failures; subclasses handle the reply.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "request failed: " + e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "request failed: " + e.getMessage());
	}

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "request failed: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "request failed: " + e.getMessage());
	}
}
