/*
 * Stand-in for the Facebook Android SDK (com.facebook.android) and its sample session classes,
 * written for this project. The sign-in service is not rebuilt: this plain stand-in lets the
 * project's code run its login, profile request, post dialog and logout without a server.
 */
package com.facebook.android;

import android.util.Log;

/**
 * A dialog listener that only logs failures and cancels; subclasses handle completion.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "dialog failed: " + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.e(TAG, "dialog failed: " + e.getMessage());
	}

	public void onCancel() {
	}
}
