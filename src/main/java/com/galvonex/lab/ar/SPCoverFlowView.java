/*
 * A Gallery subclass that draws its items as a cover flow. Each child's distance from the gallery
 * centre becomes a Y-axis rotation, a depth push and a sideways shift, applied as a static
 * transformation matrix. onSizeChanged computes the centre, half width and half window that the
 * per-child transform reads, so transforms are only meaningful after the first size change. Three
 * global config flags can disable the twist or fling handling, or make a fling step one item at a
 * time.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.galvonex.lab.ar.sys.SPUtil;

/**
 *
 * Description: customized view for AR service gallery
 *
 */
public class SPCoverFlowView extends Gallery {
	@SuppressWarnings("unused")
	private final static boolean LOCAL_LOGD = false;
	@SuppressWarnings("unused")
	private final static String TAG = SPCoverFlowView.class.getSimpleName();

	/**
	 * These flags are static, so they are evaluated once when the class loads and are shared by
	 * every instance.
	 */
	public static boolean NO_FLING = SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_without_fling");
	public static boolean NO_TWIST = SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_without_twist");
	public static boolean ONE_BY_ONE = SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_fling_one");

	private Camera mCamera = new Camera();
	/**
	 * Base Z translation for a tilted child; transformImageBitmap adds 4 to it per degree of
	 * rotation, pushing more tilted children further back.
	 */
	private int mMaxZoom = SPUtil.convert2Pixel(-10.0f);
	private int mMaxRotationAngle = 60;
	private int mCoverflowCenter;
	private int mCoverflowHalfWidth;
	private int mImageWidth;
	private int mImageSpacing;
	private int mHalfWindow;

	public SPCoverFlowView(Context context) {
		super(context);
		this.initCoverFlowView(context);
	}

	public SPCoverFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initCoverFlowView(context);
	}

	public SPCoverFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initCoverFlowView(context);
	}

	private void initCoverFlowView(Context context) {
		Resources res = context.getResources();
		mImageWidth = (int) res.getDimension(SPEnv.getResourceId(context, "dimen", "main_serv_width"));
		mImageSpacing = (int) res.getDimension(SPEnv.getResourceId(context, "dimen", "main_serv_spacing"));

		this.setCallbackDuringFling(false);
		// The dimension is negated, so a positive spacing makes neighbours overlap; for example,
		// 20px becomes setSpacing(-20). With NO_FLING set, spacing is applied only when the
		// dimension is negative.
		if (!NO_FLING || mImageSpacing < 0) {
			this.setSpacing(-mImageSpacing);
		}
		this.setHorizontalFadingEdgeEnabled(!NO_TWIST && !NO_FLING);
		// Gallery only calls getChildStaticTransformation when this is enabled, so turning it off
		// removes the twist entirely.
		this.setStaticTransformationsEnabled(!NO_TWIST && !NO_FLING);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final int childCenter = ((child.getWidth() / 2) + child.getLeft());
		@SuppressWarnings("unused")
		final int childWidth = child.getWidth();
		int rotationAngle = 0;
		int scale = 1;
		float ratio = 0f;
		// Positive when the child lies left of the centre, which gives a positive rotation angle.
		int diff = mCoverflowCenter - childCenter;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter == mCoverflowCenter) {
			transformImageBitmap(child, t, 0, 0);
		} else {
			// Example: half width 400 and a child 200px left of centre gives ratio 0.5 and an
			// angle of 30. A child 480px away gives ratio 1.2, an angle of 72, which is clamped to
			// 60 below.
			ratio = (float) diff / mCoverflowHalfWidth;

			rotationAngle = (int) (mMaxRotationAngle * ratio);
			if (Math.abs(rotationAngle) > mMaxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
			}
			transformImageBitmap(child, t, rotationAngle, ratio);
		}

		// scale never changes, so this returns true and Gallery always applies t.
		return scale == 1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoverflowHalfWidth = (getWidth() / 2);
		mCoverflowCenter = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
		mCoverflowCenter += getPaddingLeft();
		// The number of item widths that fit in half the gallery, rounded; for example, 400 / 200
		// = 2. It caps the squared ratio in transformImageBitmap.
		mHalfWindow = Math.round(mCoverflowHalfWidth / (float) mImageWidth);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void transformImageBitmap(View child, Transformation t, int rotationAngle, float ratio) {

		mCamera.save();

		final Matrix imageMatrix = t.getMatrix();
		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		final int rotation = Math.abs(rotationAngle);

		mCamera.translate(0.0f, 0.0f, 0.0f);
		// The caller clamps the angle, so this branch runs on every call from
		// getChildStaticTransformation.
		if (rotation <= mMaxRotationAngle) {
			// horizontal offset grows with the squared ratio, capped by the half window size
			float zoomAmount = mMaxZoom + (rotation * 4);
			// Example: spacing 20, ratio 0.5 and half window 2 give 20 × min(0.25, 4) = 5px,
			// signed by the rotation direction.
			float translateX = mImageSpacing * Math.min(ratio * ratio, mHalfWindow * mHalfWindow) * (rotationAngle > 0 ? 1 : -1);
			mCamera.translate(translateX, rotation, zoomAmount);
		}

		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		// Translating before and after the camera matrix makes the rotation pivot on the child's
		// centre rather than its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));

		// Pairs with save() so camera state does not build up from one child to the next.
		mCamera.restore();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return NO_FLING ? false : super.onDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The direction comes only from the start and end x positions; velocity is ignored. At
		// either end of the list, the call falls through to the normal fling.
		if (ONE_BY_ONE) {
			boolean goingLeft = (e2.getX() < e1.getX());
			// scrolling left moves to the next item unless the last one is selected
			if (goingLeft && getSelectedItemPosition() != (getCount() - 1)) {
				setSelection(getSelectedItemPosition() + 1, true);
				return true;
			// scrolling right moves to the previous item unless the first one is selected
			} else if (!goingLeft && getSelectedItemPosition() != 0) {
				setSelection(getSelectedItemPosition() - 1, true);
				return true;
			}
		}

		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
