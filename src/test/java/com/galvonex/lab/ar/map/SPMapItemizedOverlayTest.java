package com.galvonex.lab.ar.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A marker is drawn at its Web-Mercator pixel for the map's centre and zoom, and a tap there
 * reaches onTap(index), opens the item's info window, and a click on that window reaches onPress.
 */
@RunWith(RobolectricTestRunner.class)
public class SPMapItemizedOverlayTest {

	private static class TestOverlay extends SPMapItemizedOverlay {
		final MapView mapView;
		String pressed;

		TestOverlay(ShapeDrawable marker, Activity activity, MapView mapView) {
			// the overlay's own location lies off screen, so its first window is out of the way
			super(marker, activity, mapView, new SPLatLng(24.9, 121.5));
			this.mapView = mapView;
		}

		@Override
		public void addOnClickListener() {
			setOnClickListener(new SPMapItemizedOverlay.OnClickListener() {
				@Override
				public boolean onPress(int index) {
					pressed = getValue(index);
					return true;
				}
			});
		}

		@Override
		public MapController getMapController() {
			return mapView.getController();
		}

		View getInfoWindow() {
			return mapView.getChildAt(0);
		}
	}

	private static void tap(MapView mapView, float x, float y) {
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapOnMarkerOpensItsWindowAndClickReachesOnPress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView mapView = new MapView(activity, null);
		activity.setContentView(mapView);
		mapView.getController().setCenter(new GeoPoint(25000000, 121500000));
		mapView.getController().setZoom(16);

		ShapeDrawable marker = new ShapeDrawable(new OvalShape());
		marker.setIntrinsicWidth(10);
		marker.setIntrinsicHeight(10);
		TestOverlay overlay = new TestOverlay(marker, activity, mapView);
		overlay.addOnClickListener();
		overlay.addOverlay(new OverlayItem(new GeoPoint(25000000, 121500000), "A", null));
		overlay.addOverlay(new OverlayItem(new GeoPoint(25002000, 121503000), "B", null));
		mapView.getOverlays().add(overlay);
		shadowOf(Looper.getMainLooper()).idle();

		// At zoom 16 the world is 256 * 2^16 px wide: 0.003 degrees east is 139.81 px, and
		// 25.002 N lies 102.84 px above 25.0 N.
		float x = Math.round(mapView.getWidth() / 2.0 + 139.81);
		float y = Math.round(mapView.getHeight() / 2.0 - 102.84);

		// the marker is 10 px wide around the point: 30 px aside is a miss
		tap(mapView, x + 30, y - 3);
		assertEquals(-1, overlay.getSelectedIndex());

		tap(mapView, x, y - 3);
		assertEquals(1, overlay.getSelectedIndex());
		View window = overlay.getInfoWindow();
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(1, window.getTag());

		window.performClick();
		assertEquals("B", overlay.pressed);
	}
}
