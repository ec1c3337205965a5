// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the earth and pixels of a MapView with the Web-Mercator projection:
 * at zoom z the world is 256 * 2^z pixels wide, and the map centre sits in the middle of the view.
 * It reads the map's current centre, zoom and size on every call.
 */
public class Projection {

	private static final double EQUATOR_METERS = 2 * Math.PI * 6378137.0;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	// world pixel x of a longitude (0 at -180)
	static double worldX(int longitudeE6, double size) {
		return (longitudeE6 / 1E6 + 180.0) / 360.0 * size;
	}

	// world pixel y of a latitude (0 at the north edge)
	static double worldY(int latitudeE6, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	/**
	 * Screen pixel of the point, relative to the map view's top left corner. out may be null.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize(mMapView.getZoomLevel());
		GeoPoint center = mMapView.getMapCenter();
		double dx = worldX(in.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size);
		double dy = worldY(in.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size);
		out.x = (int) Math.round(dx + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(dy + mMapView.getHeight() / 2.0);
		return out;
	}

	/**
	 * The point under screen pixel (x, y).
	 */
	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mMapView.getZoomLevel());
		GeoPoint center = mMapView.getMapCenter();
		double wx = worldX(center.getLongitudeE6(), size) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(center.getLatitudeE6(), size) + y - mMapView.getHeight() / 2.0;
		double lng = wx / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	/**
	 * Pixels that the given distance covers along the equator at the current zoom.
	 */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters / EQUATOR_METERS * worldSize(mMapView.getZoomLevel()));
	}
}
