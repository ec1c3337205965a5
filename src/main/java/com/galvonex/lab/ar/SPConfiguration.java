/*
 * Abstract screen layout settings: subclasses supply the rectangles for the frame, radar, pointer
 * and target labels, plus zoom values and the radar fan sweep angle, while the zoom factor bounds
 * are fixed at 0.5 and 1.5.
 */
package com.galvonex.lab.ar;

import android.graphics.Rect;

public abstract class SPConfiguration {


    public static final float MIN_ZOOM_FACTOR = 0.5f;

    public static final float MAX_ZOOM_FACTOR = 1.5f;
    public abstract Rect getFrameRect();
    public abstract Rect getRadarRect();
    public abstract Rect getPointerRect();
    public abstract Rect getTargetNameRect();
    public abstract Rect getTargetDistanceRect();
    public abstract float getMinZoom();
    public abstract float getPointerZoom();

    public abstract int getRadarFanSweepAngle();
	


}
