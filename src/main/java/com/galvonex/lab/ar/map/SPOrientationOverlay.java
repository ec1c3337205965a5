/*
 * Abstract map overlay that tracks device heading for subclasses that draw mMarkerIcon at
 * mViewPoint. enableCompass creates an SPSensorControl, starts its orientation listener and
 * registers this object. Each onOrientationChanged stores the values, takes the first as the
 * azimuth in mAspect and invalidates the map so draw runs again. disableCompass undoes the
 * registration, and changeAspect lets a caller set the azimuth directly.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public abstract class SPOrientationOverlay extends Overlay implements
        SPSensorControl.OrientationChangedCallback {
    @SuppressWarnings("unused")
    private static final String TAG = SPOrientationOverlay.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOCAL_LOGD = false;

    private SPSensorControl mSensorControl;
    private TapCallback mCallback;
    private int mSensorOrientationIndex = -1;
    private int mSensorDelayMillis;
    private int mSensorFilterDegree;
    private Context mContext;
    private MapView mMapView;
    protected boolean mSensorSupported;
    protected Drawable mMarkerIcon;
    protected GeoPoint mViewPoint;
    /** Sensor 回傳的 azimuth 值 */
    protected float mAspect = -1;
    /** Sensor 回傳的所有值 */
    protected float[] mSensorValues;

    public SPOrientationOverlay(Context context, MapView mapView, GeoPoint marker, Drawable icon) {
        mContext = context;
        mMapView = mapView;
        mViewPoint = marker;
        mMarkerIcon = icon;
    }

    public boolean enableCompass() {
        // Returns false without creating a sensor control when SPEnv reports no orientation
        // support.
        if (!SPEnv.isOrientationSupported()) {
            return false;
        }

        mSensorControl = new SPSensorControl(mContext);
        // The callback is registered only when the listener started, and disableCompass removes it
        // only in that case.
        mSensorSupported = mSensorControl.startOrientationListener();

        if (mSensorSupported) {
            mSensorOrientationIndex = mSensorControl.addOrientationChangedCallback(this);
        }

        return mSensorSupported;
    }

    public void disableCompass() {
        if (mSensorControl != null) {
            if (mSensorSupported) {
                mSensorControl.removeOrientationChangedCallback(mSensorOrientationIndex);
                mSensorControl.stopOrientationListener();
            }
            mSensorControl = null;
        }

        // Reset even when no control existed, so it stays false until enableCompass or
        // changeAspect sets it again.
        mSensorSupported = false;
    }

    /**
     * Sets the heading without any sensor and marks the sensor as supported whenever SPEnv reports
     * support, even if enableCompass was never called.
     */
    public void changeAspect(float aspect) {
        // 更新方位角
        mAspect = aspect;
        // 支援方位感測時標記為可用
        if (SPEnv.isOrientationSupported()) {
            mSensorSupported = true;
        }
    }

    public void setSensorDelayMillis(int millis) {
        mSensorDelayMillis = millis;
    }

    public void setSensorFilterDegree(int degree) {
        mSensorFilterDegree = degree;
    }

    public final Context getContext() {
        return mContext;
    }

    // 底圖被點到後的 Callback
    public static interface TapCallback {
        public void mapTapCallback(GeoPoint point, MapView mapView);
    }

    /**
     * Holds a single callback; a new one replaces the previous.
     */
    public final void addTapCallback(TapCallback callback) {
        mCallback = callback;
    }

    public final void removeTapCallback() {
        mCallback = null;
    }

    public final TapCallback getTapCallback() {
        return mCallback;
    }

    @Override
    public void onOrientationChanged(float[] orientation) {
        mSensorValues = orientation;
        // The first element is taken as the azimuth; the array itself is kept by reference.
        mAspect = mSensorValues[0];
        mMapView.invalidate();
    }

    @Override
    public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

    public GeoPoint getViewPoint() {
        return mViewPoint;
    }

    public void setViewPoint(GeoPoint viewPoint) {
        mViewPoint = viewPoint;
    }

    public Drawable getMarkerIcon() {
        return mMarkerIcon;
    }

    public void setMarkerIcon(Drawable marker) {
        mMarkerIcon = marker;
    }

}
