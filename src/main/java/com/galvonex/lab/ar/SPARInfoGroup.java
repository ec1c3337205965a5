/*
 * Frame layout that draws cached children turned about the vertical axis and scaled. onLayout
 * enables caching on the first child. drawChild then paints any child whose cache bitmap exists
 * through a Camera-built matrix, using the angle and scale set earlier, and draws any other child
 * normally.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SPARInfoGroup extends FrameLayout {
	private Paint paint;

	private float aspect;
	private float depth;
	private float scale = 1;

	public SPARInfoGroup(Context context) {
		super(context);
		init();
	}

	public SPARInfoGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SPARInfoGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init();
	}
	
	public void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	}

	/**
	 * Setters only store the value; the new angle or scale shows on the next draw pass.
	 */
	public void changeAspect(float a) {
		aspect = a;
	}

	public void changeDepth(float p) {
		depth = p;
	}

	public void changeScale(float s) {
		scale = s;
	}

	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		Bitmap cachedBitmap = child.getDrawingCache();

		if (cachedBitmap == null) {
			return super.drawChild(canvas, child, drawingTime);
		} else {
			int x = child.getLeft();
			int y = child.getTop();

			int cx = child.getWidth() / 2;
			int cy = child.getHeight() / 2;
			float midPosX = x + cx, midPosY = y + cy;
			canvas.save();
			
			// Rotate the cached child around its center, then scale it
			Matrix matrix = new Matrix();
			Camera camera = new Camera();
			camera.rotateY(aspect);
			camera.getMatrix(matrix);
			// Example: a 100x40 child at left 10, top 20 has its centre at (60, 40). The pre and
			// post translations make the turn pivot on that point, but postScale has no pivot, so
			// with scale 2 the centre lands at (120, 80).
			matrix.preTranslate(-midPosX, -midPosY);
			matrix.postTranslate(midPosX, midPosY);
			matrix.postScale(scale, scale);

			canvas.concat(matrix);
			canvas.drawBitmap(cachedBitmap, x, y, paint);
			canvas.restore();

			return false;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Requires at least one child, as index 0 is read without a check.
		getChildAt(0).setDrawingCacheEnabled(true);
	}
}
