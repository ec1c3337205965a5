/*
 * Draws a heading indicator on the map. Each non-shadow pass copies the first sensor value into
 * the inherited aspect, then paints a red dot at the view point and the marker icon rotated by
 * that aspect about the same point. Nothing is drawn while the aspect is still -1, the view point
 * is null or sensors are unsupported.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class SPAspectOverlay extends SPOrientationOverlay {

    private static final String TAG = SPAspectOverlay.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private static final int CIRCLE_RADIUS = SPUtil.convert2Pixel(6.5f);

    public SPAspectOverlay(Context context, MapView mapView, GeoPoint point, Drawable marker) {
        super(context, mapView, point, marker);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mSensorValues != null) {
            mAspect = mSensorValues[0];
        }

        GeoPoint gp = getViewPoint();
        if (mAspect != -1 && gp != null && mSensorSupported && !shadow) {
            Point pt = mapView.getProjection().toPixels(getViewPoint(), null);

            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setAntiAlias(true);

            // The save/restore pair keeps the rotation from leaking into whatever draws on this
            // canvas afterwards.
            canvas.save();

            // The dot is drawn before rotating, so only the marker turns; Canvas.rotate takes
            // degrees, so an aspect of 90 turns the icon a quarter turn clockwise.
            canvas.drawCircle(pt.x, pt.y, CIRCLE_RADIUS, paint);
            canvas.rotate(mAspect, pt.x, pt.y);
            drawAt(canvas, getMarkerIcon(), pt.x, pt.y, false);

            canvas.restore();
        }
    }

}
