/*
 * Stand-in for the Facebook Android SDK (com.facebook.android) and its sample session classes,
 * written for this project. The sign-in service is not rebuilt: this plain stand-in lets the
 * project's code run its login, profile request, post dialog and logout without a server.
 */
package com.facebook.android;

/**
 * A dialog that could not be shown or completed.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
