// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
package com.google.android.maps;

/**
 * A point on the earth in microdegrees (degrees * 1E6).
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
