// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Shows the device's own location, taken from the LocationManager's GPS and network providers
 * while enabled.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context mContext;
	private final MapView mMapView;
	private LocationManager mLocationManager;
	private boolean mEnabled;
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	/**
	 * Starts listening to every enabled provider; returns false when none is enabled.
	 */
	public synchronized boolean enableMyLocation() {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}
		boolean any = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, 0, 0, this);
					Location last = mLocationManager.getLastKnownLocation(provider);
					if (last != null && (mLastFix == null || last.getTime() > mLastFix.getTime())) {
						mLastFix = last;
					}
					any = true;
				}
			} catch (IllegalArgumentException e) {
				// the device has no such provider
			} catch (SecurityException e) {
				// no location permission
			}
		}
		mEnabled = any;
		return any;
	}

	public synchronized void disableMyLocation() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		mEnabled = false;
	}

	/** The last fix as a point, or null while none is known. */
	public GeoPoint getMyLocation() {
		Location fix = mLastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && mEnabled && mLastFix != null) {
			drawMyLocation(canvas, mapView, mLastFix, getMyLocation(), when);
		}
		return false;
	}

	/**
	 * Draws the fix as a blue dot inside a circle of its accuracy.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Projection projection = mapView.getProjection();
		Point pt = projection.toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float accuracy = projection.metersToEquatorPixels(lastFix.getAccuracy());
		if (accuracy > 0) {
			paint.setColor(Color.argb(0x40, 0x33, 0x66, 0xFF));
			canvas.drawCircle(pt.x, pt.y, accuracy, paint);
		}
		paint.setColor(Color.rgb(0x33, 0x66, 0xFF));
		canvas.drawCircle(pt.x, pt.y, 8, paint);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastFix = location;
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
