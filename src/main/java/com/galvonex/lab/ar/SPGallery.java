/*
 * Lets another object react when the user drags the gallery. Both gesture overrides run the base
 * Gallery handling first, then notify the callback, and return the base result unchanged.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that tells a Callback when the user flings or scrolls it.
 */
public class SPGallery extends Gallery {

	public interface Callback {
		void onCoverFlowFling();

		void onCoverFlowScroll();
	}

	/**
	 * Null until setCallback is called, or after it is called with null; either way gestures
	 * behave as in a plain Gallery.
	 */
	private Callback mCallback;

	public SPGallery(Context context) {
		super(context);
	}

	public SPGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SPGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final boolean handled = super.onFling(e1, e2, velocityX, velocityY);

		if (mCallback != null) {
			mCallback.onCoverFlowFling();
		}

		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A drag reports many scroll steps, so the callback may run many times for one gesture.
		final boolean handled = super.onScroll(e1, e2, distanceX, distanceY);

		if (mCallback != null) {
			mCallback.onCoverFlowScroll();
		}

		return handled;
	}
}
