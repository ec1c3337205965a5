/*
 * A frame layout that can draw its children rotated about a pivot. It maps touches back through
 * the inverse rotation, so children receive coordinates in their own unrotated frame. A pivot of
 * (0, 0) means no rotation, so setPivot must be called with a non-zero pivot before either
 * transform applies.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SPRealityView extends FrameLayout{
	
	private static final String TAG = SPRealityView.class.getSimpleName();
	
	private Matrix rotationMatrix=new Matrix();
	private Matrix inverseMatrix=new Matrix();
	private float [] touchBuffer=new float[2];
	private int pivotX;
	private int pivotY;
	private Point translation=new Point();
	private Rect dirtyRect;
	
	public SPRealityView(Context context) {
		super(context);
	}
	
	public SPRealityView(final Context context,final AttributeSet attrs){
		super(context,attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(pivotX==0&&pivotY==0){
			super.dispatchDraw(canvas);
		}
		else{
			canvas.save();
			// setMatrix replaces the canvas matrix rather than adding to it, so the rotation is
			// applied in absolute canvas coordinates.
			canvas.setMatrix(rotationMatrix);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
	}
	
	public void setTranslate(final int x,final int y){
		translation.x=x;
		translation.y=y;
	}
	
	public void setPivot(final int x,final int y){
		// Defaults to a quarter turn counterclockwise, since negative angles turn counterclockwise
		// on screen.
		setPivot(x,y,-90);
	}
	
	public void setPivot(final int x,final int y, final int phi){
		this.pivotX=x;
		this.pivotY=y;
		rotationMatrix.reset();
		rotationMatrix.postRotate(phi, pivotX, pivotY);
		// The inverse is computed once here, so each touch needs only a point mapping.
		rotationMatrix.invert(inverseMatrix);
	}
	
	protected void setDirtyRect(final Rect dirtyRect){
		this.dirtyRect=dirtyRect;
	}
	
	protected void doInvalidate(){
		if(dirtyRect==null){
			invalidate();
		}
		else{
			invalidate(dirtyRect);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if(pivotX!=0||pivotY!=0){
			// Map the touch point back through the inverse rotation
			final float[] touchBuffer=this.touchBuffer;
			touchBuffer[0]=ev.getX();
			touchBuffer[1]=ev.getY();
			inverseMatrix.mapPoints(touchBuffer);
			ev.setLocation(touchBuffer[0]+this.getLeft(), touchBuffer[1]+this.getTop());
			doInvalidate();
		}
		return super.dispatchTouchEvent(ev);
	}
	
}
