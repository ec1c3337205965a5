/*
 * A FrameLayout that works like a steering wheel: touch drags turn its children, which are drawn
 * rotated by mAspect around the view centre and kept within ±45 degrees. On press it records the
 * finger's bearing from the centre. Each move turns the change into an angle, wraps it into
 * -180..180, clamps it, and applies it only if it is within 45 degrees of the current angle. The
 * listener hears press and release, plus one reach-max or reach-min call per arrival at a limit.
 * That call is re-armed once the finger moves more than 10 degrees away.
 */
package com.welbedor.hipagesogo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galvonex.lab.ar.sys.SPUtil;

public class SPWheelView extends FrameLayout {
	private static final String TAG = SPWheelView.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	public static final float MAX_DEGREES = 45f;
	private static final float MIN_DEGREES = -MAX_DEGREES;
	private static final float LIMIT_DEGREES = 180f;
	private static final float INTER_OFFSET_DEGREES = 10f;

	private float mAspect;
	/**
	 * Latch that stops the limit callbacks from firing repeatedly while the wheel sits at an edge.
	 */
	private boolean mReached;
	private float mOrigDegrees;
	private int mCenterX;
	private int mCenterY;

	private OnSteerListener mListener;

	public SPWheelView(Context context) {
		super(context);
	}

	public SPWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SPWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Rotates around the centre computed in onSizeChanged.
		canvas.rotate(mAspect, mCenterX, mCenterY);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public void changeAspect(float aspect) {
		mAspect = aspect;
	}

	public float getAspect() {
		return mAspect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float degrees;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.OnPressed();
			}
			// Y is negated because screen Y grows downward.
			mOrigDegrees = (float) SPUtil.bearing(0, 0, event.getX() - mCenterX, -(event.getY() - mCenterY));
			break;
		case MotionEvent.ACTION_MOVE:

			degrees = (float) SPUtil.bearing(0, 0, event.getX() - mCenterX, -(event.getY() - mCenterY)) - mOrigDegrees;

			// Wrapping keeps the turn short. For example, a start at 350 and a finger at 10 give
			// -340, which becomes 20.
			if (degrees > LIMIT_DEGREES) {
				degrees -= 360f;
			} else if (degrees < -LIMIT_DEGREES) {
				degrees += 360f;
			}
			
			if (degrees >= 0) {
				degrees = Math.min(MAX_DEGREES, degrees);
			} else {
				degrees = Math.max(MIN_DEGREES, degrees);
			}

			// Jumps of 45 degrees or more are ignored. For example, an angle of -40 and a new
			// reading of 40 give an offset of 80, so the angle stays at -40.
			float offsetDegrees = Math.abs(mAspect - degrees);

			if (offsetDegrees < MAX_DEGREES) {
				mAspect = degrees;
			}

			if (mAspect > LIMIT_DEGREES) {
				mAspect -= 360f;
			}

			if (mAspect >= 0) {
				mAspect = Math.min(MAX_DEGREES, mAspect);
			} else {
				mAspect = Math.max(MIN_DEGREES, mAspect);
			}

			invalidate();
			
			// Moving more than 10 degrees re-arms the limit callbacks.
			if (mReached && offsetDegrees > INTER_OFFSET_DEGREES) {
				mReached = false;
			}

			// When reaching the border, notify the listener
			if (offsetDegrees != 0f && !mReached) {
				// The clamp makes hitting the limit produce exactly ±45, so exact comparison works
				// here.
				if (mAspect == MAX_DEGREES && mListener != null) {
					mReached = true;
					mListener.OnReachMax();
				}

				if (mAspect == MIN_DEGREES && mListener != null) {
					mReached = true;
					mListener.OnReachMin();
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				mListener.OnReleased();
			}
			break;
		}

		// Returning true for every event keeps the move and up events coming after the press.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 200x100 view gives a rotation centre of (100, 50).
		mCenterX = w / 2;
		mCenterY = h / 2;
	}

	/**
	 * Holds a single listener, so a second call replaces the first.
	 */
	public void addOnSteerListener(OnSteerListener listener) {
		mListener = listener;
	}

	public static interface OnSteerListener {
		public void OnPressed();

		public void OnReleased();

		public void OnReachMax();

		public void OnReachMin();
	}
}
