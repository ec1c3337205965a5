// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
package com.google.android.maps;

/**
 * Moves and zooms a MapView. Changes apply at once (there are no tiles to animate).
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Clamped to 1..getMaxZoomLevel(); returns the zoom level now in use.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	/** Returns false when the map is already at its maximum zoom. */
	public boolean zoomIn() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom + 1) != zoom;
	}

	/** Returns false when the map is already at zoom 1. */
	public boolean zoomOut() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom - 1) != zoom;
	}

	/**
	 * Picks the largest zoom at which the given spans (microdegrees) fit in the view around its
	 * current centre. Nothing changes while the view has no size yet.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		GeoPoint center = mMapView.getMapCenter();
		int lat = center.getLatitudeE6();
		int zoom = mMapView.getMaxZoomLevel();
		for (; zoom > 1; zoom--) {
			double size = Projection.worldSize(zoom);
			double w = Math.abs((double) lonSpanE6) / 360E6 * size;
			double h = Math.abs(Projection.worldY(lat - latSpanE6 / 2, size)
					- Projection.worldY(lat + latSpanE6 / 2, size));
			if (w <= width && h <= height) {
				break;
			}
		}
		mMapView.setZoom(zoom);
	}
}
