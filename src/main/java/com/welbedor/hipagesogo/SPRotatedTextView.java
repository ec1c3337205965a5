/*
 * A TextView that draws its text tilted 45 degrees about the X axis, using a matrix taken from a
 * Camera. The tilt pivots on the view's top-left corner because no translation is applied.
 */
package com.welbedor.hipagesogo;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.TextView;

public class SPRotatedTextView extends TextView {

	public SPRotatedTextView(Context context) {
		super(context);

	}

	public SPRotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Save and restore keep the tilt from affecting later drawing on the same canvas.
		canvas.save();
		
		// Rotate label text
		Matrix matrix = new Matrix();
		Camera camera = new Camera();
		camera.rotateX(45);
		camera.getMatrix(matrix);
		canvas.concat(matrix);

		super.onDraw(canvas);
		
		canvas.restore();
	}

}
