/*
 * Draws the marker icon at the view point, rotated by the aspect, and turns taps near it into a
 * callback. When no sensor values exist, draw sets the aspect to 0 and marks sensors supported, so
 * the marker still shows facing forward. Taps that miss, or that hit while no callback is set, go
 * to the parent's onTap.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class SPFingerOverlay extends SPOrientationOverlay {

    private static final String TAG = SPFingerOverlay.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private Rect mMarkerRect;

    public SPFingerOverlay(Context context, MapView mapView, GeoPoint point, Drawable marker) {
        super(context, mapView, point, marker);
        // Bounds are read once here; onTap uses their left and top as the icon's offset from its
        // anchor.
        mMarkerRect = marker.getBounds();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mSensorValues != null) {
            mAspect = mSensorValues[0];
        } else {
            // default aspect is forward
            if (mAspect == -1) {
                mAspect = 0.0f;
            }

            mSensorSupported = true;
        }

        if (mAspect != -1 && mSensorSupported && !shadow) {
            Point pt = mapView.getProjection().toPixels(getViewPoint(), null);

            canvas.save();

            canvas.rotate(mAspect, pt.x, pt.y);
            drawAt(canvas, getMarkerIcon(), pt.x, pt.y, false);

            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();

        Point markerPt = projection.toPixels(getViewPoint(), null);
        Point geoPt = projection.toPixels(p, null);

        Drawable defaultMarker = getMarkerIcon();
        int w = defaultMarker.getIntrinsicWidth();
        int h = defaultMarker.getIntrinsicHeight();

        // Two icon-sized boxes, one at the marker and one at the tap, are shifted by the same
        // offset, so they intersect when the tap lies less than w horizontally and h vertically
        // from the marker. With w=20, h=30, a marker at (100,100) and a tap at (115,80), dx=15 and
        // dy=20 give a hit.
        Rect markerTarget = new Rect(
                markerPt.x + mMarkerRect.left,
                markerPt.y + mMarkerRect.top,
                markerPt.x + mMarkerRect.left + w,
                markerPt.y + mMarkerRect.top + h
        );

        Rect point = new Rect(
                geoPt.x + mMarkerRect.left,
                geoPt.y + mMarkerRect.top,
                geoPt.x + mMarkerRect.left + w,
                geoPt.y + mMarkerRect.top + h
        );
        if (Rect.intersects(markerTarget, point)) {
            TapCallback callback = getTapCallback();
            if (callback != null) {
                callback.mapTapCallback(p, mapView);
                return true;
            }
        }

        return super.onTap(p, mapView);
    }

}
