/*
 * Draws its child views tilted to follow device orientation. changeAspect stores a roll angle and
 * an orientation array, and dispatchDraw reads them on each draw. It rotates the children in the
 * screen plane by the roll and, once pitch passes 30 degrees, also tilts them in 3D around the
 * view centre. With no orientation array, pitch counts as 0.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SPNaviFingerView extends FrameLayout {
	@SuppressWarnings("unused")
	private static final String simpleName = SPNaviFingerView.class.getSimpleName();

	private float rollAngle;
	private float aspectRatio;
	private float[] orientationValues;
	
    public SPNaviFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// Pitch comes from element 1 of the stored array, so any array passed to changeAspect
    	// needs at least two entries.
    	float pitchAngle = orientationValues == null ? 0f : orientationValues[1];
    	float centerX = getWidth() / 2;
    	float centerY = getHeight() / 2;
    	
    	canvas.save();
    	
    	Matrix stdMatrix = new Matrix();
    	Camera stdCamera = new Camera();
    	
    	float absPitchAngle = Math.abs(pitchAngle);
    	float absRollAngle = Math.abs(rollAngle);
    	
    	// Tilt the children in 3D once the pitch exceeds 30 degrees, compensating for roll
    	if(absPitchAngle > 30f) {
    		float rotateY = 0f;
    		// With pitch 50: roll 45 gives rotateY 15 and rotateX -95, roll 100 gives rotateY 60
    		// and rotateX -140, and roll 150 gives rotateY 30 and rotateX -170.
    		float rotateX = -pitchAngle - 30f;
    		if (absRollAngle > 30f) {
    			rotateY = absRollAngle - 30f;
    			if (absRollAngle <= 90f) {
    				rotateX = rotateX - rotateY;
    			} else if (absRollAngle > 90f && absRollAngle < 120f) {
    				rotateY = 60f;
    				rotateX = rotateX - 60f;
    			} else if (absRollAngle < 180f) {
    				rotateY = 180f - absRollAngle;
    				rotateX = rotateX - (60f + rotateY);
    			}
    		}
    		stdCamera.rotateX(rotateX);
    		// The Y tilt takes the sign opposite to the roll, so a roll of +45 applies -15.
    		stdCamera.rotateY(rotateY * (rollAngle < 0f ? 1 : -1));
    	}
    	
    	stdCamera.getMatrix(stdMatrix);
    	canvas.rotate(rollAngle, centerX, centerY);
    	// Translating before and after the camera matrix makes the 3D rotation pivot on the view
    	// centre instead of the top-left corner.
    	stdMatrix.preTranslate(- centerX, - centerY);
		stdMatrix.postTranslate(centerX, centerY);
		
		canvas.concat(stdMatrix);
        
        super.dispatchDraw(canvas);
        // Pairs with save so the rotation and matrix do not carry into later drawing on the same
        // canvas.
        canvas.restore();
    }
    
    public void changeAspect(float rollAngle, float aspectRatio, float[] orientationValues) {
    	this.rollAngle = rollAngle;
    	this.aspectRatio = aspectRatio;
    	this.orientationValues = orientationValues;
    }
}
