// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
// It draws no map tiles: a plain background, then the overlays and the child views.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view: holds a centre and a zoom level, draws its overlays (shadow pass, then normal),
 * hands taps and touches to them (last first), pans on drag, and lays out MapView.LayoutParams
 * children at their projected point plus offset.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int DEFAULT_ZOOM = 15;
	private static final int BACKGROUND_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = DEFAULT_ZOOM;

	// touch state
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private float mLastX, mLastY;
	private boolean mDragging;
	private boolean mTracking;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	/** The live list of overlays, drawn first to last. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		mapChanged();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mapChanged();
		return mZoom;
	}

	// children sit at projected points, so they are placed again
	private void mapChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					mProjection.toPixels(lp.point, pt);
					x = pt.x;
					y = pt.y;
				}
				x += lp.x;
				y += lp.y;
				switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						x -= w / 2;
						break;
					case Gravity.RIGHT:
						x -= w;
						break;
				}
				switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.CENTER_VERTICAL:
						y -= h / 2;
						break;
					case Gravity.BOTTOM:
						y -= h;
						break;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		long when = getDrawingTime();
		boolean again = false;
		// copies, so an overlay may change the list while being drawn
		Overlay[] overlays = mOverlays.toArray(new Overlay[mOverlays.size()]);
		for (Overlay overlay : overlays) {
			again |= overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : overlays) {
			again |= overlay.draw(canvas, this, false, when);
		}
		if (again) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		Overlay[] overlays = mOverlays.toArray(new Overlay[mOverlays.size()]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				mTracking = false;
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				mDownY = mLastY = y;
				mDragging = false;
				mTracking = true;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking) {
					return false;
				}
				if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					mDragging = true;
				}
				if (mDragging) {
					// the point that was under the finger follows it
					GeoPoint center = mProjection.fromPixels(
							(int) (getWidth() / 2f - (x - mLastX)),
							(int) (getHeight() / 2f - (y - mLastY)));
					mLastX = x;
					mLastY = y;
					setCenter(center);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!mTracking) {
					return false;
				}
				mTracking = false;
				if (!mDragging) {
					GeoPoint p = mProjection.fromPixels((int) x, (int) y);
					for (int i = overlays.length - 1; i >= 0; i--) {
						if (overlays[i].onTap(p, this)) {
							break;
						}
					}
					performClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				return true;
		}
		return true;
	}

	/**
	 * Places a child at a point on the map plus a pixel offset, aligned by Gravity flags
	 * (for example BOTTOM | CENTER_HORIZONTAL puts the child's bottom centre there).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
