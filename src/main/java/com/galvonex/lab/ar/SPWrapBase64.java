package com.galvonex.lab.ar;

import android.util.Base64;

/**
 * Wraps android.util.Base64, which older systems lack; SPUtil falls back to commons-codec then.
 */
public class SPWrapBase64 {
	/**
	 * Throws (NoClassDefFoundError) when android.util.Base64 is missing.
	 */
	public static void checkAvailable() {
		Base64.class.getName();
	}

	/**
	 * Output is never wrapped, like the commons-codec fallback, since signatures are compared as
	 * text.
	 */
	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags | Base64.NO_WRAP);
	}
}
