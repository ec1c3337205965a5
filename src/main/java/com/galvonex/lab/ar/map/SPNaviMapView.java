/*
 * Frame layout that draws its children rotated about a pivot and maps touch points back through
 * the inverse transform. setPivot must come before setDegree, which rebuilds both matrices;
 * dispatchDraw applies the forward matrix and dispatchTouchEvent the reverse one.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Rotates its map child around a pivot point.
 *
 */
public class SPNaviMapView extends FrameLayout {
    @SuppressWarnings("unused")
    private static final String TAG = SPNaviMapView.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOCAL_LOGD = false;

    private int mPivotX;
    private int mPivotY;

    private Matrix mForward = new Matrix();
    private Matrix mReverse = new Matrix();

    private float[] mTemp = new float[2];

    public SPNaviMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPNaviMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPivot(int x, int y) {
        mPivotX = x;
        mPivotY = y;
    }

    /*
    * Rotate the drawing around the pivot; the reverse matrix
    * maps touch points back into the unrotated layout.
    */
    public void setDegree(float degree) {
        mForward.reset();

        getChildAt(0);

        // The view's own left and top are applied first, because setMatrix in dispatchDraw
        // replaces the canvas's whole matrix.
        mForward.postTranslate(getLeft(), getTop());
        mForward.postRotate(degree, mPivotX, mPivotY);
        // A translation followed by a rotation is always invertible, so mReverse is always filled.
        mForward.invert(mReverse);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.setMatrix(mForward);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final float[] temp = mTemp;
        temp[0] = event.getX();
        temp[1] = event.getY();
        mReverse.mapPoints(temp);
        // mReverse also undoes the left and top translation, so those are added back to put the
        // point in this view's frame.
        event.setLocation(temp[0] + getLeft(), temp[1] + getTop());
        return super.dispatchTouchEvent(event);
    }

}
