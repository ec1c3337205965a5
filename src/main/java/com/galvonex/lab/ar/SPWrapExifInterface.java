package com.galvonex.lab.ar;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Wraps android.media.ExifInterface, which older systems lack.
 */
public class SPWrapExifInterface {
	private ExifInterface mExif;

	/**
	 * Throws (NoClassDefFoundError) when ExifInterface is missing.
	 */
	public static void checkAvailable() {
		ExifInterface.class.getName();
	}

	public SPWrapExifInterface(String fileName) {
		try {
			mExif = new ExifInterface(fileName);
		} catch (IOException e) {
			mExif = null;
		}
	}

	/**
	 * The orientation tag as text, or null when the file could not be read or has no tag.
	 */
	public String getOrientation() {
		return mExif == null ? null : mExif.getAttribute(ExifInterface.TAG_ORIENTATION);
	}
}
