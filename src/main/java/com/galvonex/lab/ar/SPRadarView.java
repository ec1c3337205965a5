/*
 * Draws a round radar: three filled and outlined rings, a fixed fan wedge pointing up, an N label,
 * and a dot for each point. The label and dots are rotated so that the current heading stays at
 * the top. Callers supply positions with setPoints, bearings with setAngles, highlighted indexes
 * with setHighlighted and the heading with changeAspect. onDraw reads all of these together, so
 * points, angles and the highlight flags must have matching lengths. Ring sizes come from the view
 * width in onSizeChanged.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galvonex.lab.ar.sys.SPUtil;

public class SPRadarView extends View{

	private static final String TAG = SPRadarView.class.getSimpleName();
	
    /**
     * Default fan width in degrees. With 60, the fan runs from 240 to 300 degrees, centred on
     * straight up.
     */
    public static final int FAN_SWEEP_ANGLE = 60;

    private static final float BASE_PADDING=SPUtil.convert2Pixel(10.0f);
    private static final float NORTH_LABEL_Y=BASE_PADDING-SPUtil.convert2Pixel(1f);
    private static final float LABEL_PIVOT_OFFSET=SPUtil.convert2Pixel(4.0f);
    private static final float STROKE_WIDTH=SPUtil.convert2Pixel(2.7f);
    private static final float POINT_RADIUS=SPUtil.convert2Pixel(2.7f);
	
	/**
	 * One flag per point, parallel to points; true draws that point in the focused colour.
	 */
	private boolean [] highlighted;
	
	private Paint strokePaint=new Paint();
	private Paint fanPaint=new Paint();
	private Paint textPaint=new Paint();
	private Point [] points;
	/**
	 * The index array last passed to setHighlighted, kept so its flags can be cleared on the next
	 * call.
	 */
	private int [] lastHighlighted=null;
	private float margin;
	private float radius;
	private float middleRadius;
	private float innerRadius;
	private int width;
	private int height;

	private int centerX;
	private int centerY;
	/**
	 * Heading in degrees. A value of -1 means not yet set and becomes 0 on the first draw, which
	 * puts north at the top.
	 */
	private float aspect=-1;
	private RectF fanRect;
	/**
	 * Bearing in degrees of each point, index-matched to points, compared with aspect to decide
	 * whether the point lies inside the fan.
	 */
	private float [] angles;
	
	private int circle1Color;
	private int circle2Color;
	private int circle3Color;
	
	private int stroke1Color;
	private int stroke2Color;
	private int stroke3Color;
	
	private int fanColor;
	
	private int pointFocusedColor;
	private int pointNormalColor;
	private int pointInFanColor;
	private boolean hasPointInFanColor;
	private int pointSpecialColor;
	
	private int fanSweepAngle;
	private int fanStartAngle;
	private int specialIndex=-1;
	
	public SPRadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initColorsAndPaints(context);
	}
	
	public SPRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColorsAndPaints(context);
	}

	public SPRadarView(Context context) {
		super(context);
		initColorsAndPaints(context);
	}
	
	private void initColorsAndPaints(Context context){
		fanSweepAngle=FAN_SWEEP_ANGLE;
		// Canvas arc angles run clockwise from three o'clock, so 270 is straight up, and
		// subtracting half the sweep centres the fan on it.
		fanStartAngle=270-fanSweepAngle/2;

		Resources resources=context.getResources();
		circle1Color=resources.getColor(resources.getIdentifier("srch_radar_circle1_color", "color", SPEnv.appPackageNamespace));
		circle2Color=resources.getColor(resources.getIdentifier("srch_radar_circle2_color", "color", SPEnv.appPackageNamespace));
		circle3Color=resources.getColor(resources.getIdentifier("srch_radar_circle3_color", "color", SPEnv.appPackageNamespace));
		stroke1Color=resources.getColor(resources.getIdentifier("srch_radar_stroke1_color", "color", SPEnv.appPackageNamespace));
		stroke2Color=resources.getColor(resources.getIdentifier("srch_radar_stroke2_color", "color", SPEnv.appPackageNamespace));
		stroke3Color=resources.getColor(resources.getIdentifier("srch_radar_stroke3_color", "color", SPEnv.appPackageNamespace));
		fanColor=resources.getColor(resources.getIdentifier("srch_radar_fan_color", "color", SPEnv.appPackageNamespace));
		pointFocusedColor=resources.getColor(resources.getIdentifier("srch_radar_point_focused_color", "color", SPEnv.appPackageNamespace));
		pointNormalColor=resources.getColor(resources.getIdentifier("srch_radar_point_normal_color", "color", SPEnv.appPackageNamespace));
		pointInFanColor=resources.getColor(resources.getIdentifier("srch_radar_point_in_fan_color", "color", SPEnv.appPackageNamespace));
		pointSpecialColor=resources.getColor(resources.getIdentifier("srch_radar_point_special_color", "color", SPEnv.appPackageNamespace));
		hasPointInFanColor=pointInFanColor!=android.R.color.transparent;
		
		strokePaint.setColor(stroke1Color);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(STROKE_WIDTH);
		
		fanPaint.setColor(fanColor);
		fanPaint.setAntiAlias(true);
		
		textPaint.setColor(resources.getColor(resources.getIdentifier("srch_radar_text_color", "color", SPEnv.appPackageNamespace)));
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(4f);
		textPaint.setTextSize(SPUtil.convert2Pixel(10.4f));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setFakeBoldText(true);
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width=w;
		this.height=h;
		centerX=this.width/2;
		centerY=this.height/2;
		margin=STROKE_WIDTH/2+BASE_PADDING;
		// Radius comes from the width alone, less a margin for the padding and half the stroke.
		// For example, width 200 and a margin of 15 pixels give radius 85, a middle ring of about
		// 56.7 and an inner ring of about 28.3.
		radius=this.centerX-margin;
		middleRadius=radius*2/3f;
		innerRadius=radius/3f;

		fanRect=new RectF(margin, margin, width-margin, height-margin);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		Paint tPaint=new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(circle1Color);
		canvas.drawCircle(centerX, centerY, radius, tPaint);
		tPaint.setColor(circle2Color);
		canvas.drawCircle(centerX, centerY, middleRadius, tPaint);
		tPaint.setColor(circle3Color);
		canvas.drawCircle(centerX, centerY, innerRadius, tPaint);
		
		strokePaint.setColor(stroke1Color);
		canvas.drawCircle(centerX, centerY, radius, strokePaint);
		strokePaint.setColor(stroke2Color);
		canvas.drawCircle(centerX, centerY, middleRadius, strokePaint);
		strokePaint.setColor(stroke3Color);
		canvas.drawCircle(centerX, centerY, innerRadius, strokePaint);

		canvas.drawArc(fanRect, fanStartAngle, fanSweepAngle, true, fanPaint);
		
		if(aspect==-1)
			aspect=0;
		if(aspect!=-1&&points!=null){
			// Turning the canvas by minus the heading about the centre keeps the current heading
			// at the top. The fan is drawn before this, so it stays fixed.
			canvas.rotate(-aspect, centerX, centerY);
	        canvas.save();
	        canvas.translate(centerX, NORTH_LABEL_Y);
	        // Turning back by the heading, about a point just above the origin, keeps the N
	        // upright while it travels round the rim.
	        canvas.rotate(aspect, 0, -LABEL_PIVOT_OFFSET);
	        canvas.drawText("N", 0, 0, textPaint);
	        canvas.restore();
	        
			// Point coordinates are relative to the top-left corner of the margin-inset square,
			// not to the view.
			canvas.translate(margin, margin);
			for(int i=0,length=points.length;i<length;i++){
				if(highlighted[i]){
					Point point=points[i];
					tPaint.setColor(pointFocusedColor);
					canvas.drawCircle((float)point.x, (float)point.y, POINT_RADIUS, tPaint);
				}
				else{
					Point point=points[i];
					tPaint.setColor(pointNormalColor);
					canvas.drawCircle((float)point.x, (float)point.y, POINT_RADIUS, tPaint);
				}
				
				// The in-fan colour is painted over the normal or focused dot, except for the
				// special point. With a fan of 60, halfFan is 30. A heading of 350 and a bearing
				// of 10 give delta 340, which is at least 330, so a point just past north still
				// counts as inside.
				if(hasPointInFanColor&&i!=specialIndex){
					float halfFan=fanSweepAngle/2;
					float pointAspect=angles[i];
					float delta=Math.abs(aspect-pointAspect);
					if(delta<=halfFan||delta>=360-halfFan){
						Point point=points[i];
						tPaint.setColor(pointInFanColor);
						canvas.drawCircle((float)point.x, (float)point.y, POINT_RADIUS, tPaint);
					}
				}
				
				// Drawn last, so the special colour covers any earlier colour of that point.
				if(specialIndex!=-1&&i==specialIndex){
					Point point=points[i];
					tPaint.setColor(pointSpecialColor);
					canvas.drawCircle((float)point.x, (float)point.y, POINT_RADIUS, tPaint);
				}
			}
		}
		canvas.restore();
	}
	
	public void setPoints(final Point [] points){
		this.points=points;
		// A new point array resets all highlight flags and forgets the previous index list, so old
		// indexes are not applied to the new array.
		highlighted=this.points==null?null:new boolean[this.points.length];
		lastHighlighted=null;
	}
	
	public Point [] getPoints(){
		return this.points;
	}
	
	protected void setAngles(final float [] angles){
		this.angles=angles;
	}
	
	protected float [] getAngles(){
		return this.angles;
	}
	
	/**
	 * Clears the flags of the previous index list, then sets those in the new one. Every index
	 * must fall within the points array, and newHighlighted must not be null. The array is kept by
	 * reference, so changing it afterwards changes which flags the next call clears.
	 */
	public void setHighlighted(final int [] newHighlighted){
		if(lastHighlighted!=null){
			for(int i=0,length=lastHighlighted.length;i<length;i++){
				highlighted[lastHighlighted[i]]=false;
			}
		}
		lastHighlighted=newHighlighted;
		for(int i=0,length=lastHighlighted.length;i<length;i++){
			highlighted[lastHighlighted[i]]=true;
		}
	}
	
	public void changeAspect(final float aspect){
		this.aspect=aspect;
	}
	
	public float getRadius(){
		return this.radius;
	}

	protected void setFanSweepAngle(final int fanDegreeSweep){
		this.fanSweepAngle=fanDegreeSweep;
		this.fanStartAngle=270-this.fanSweepAngle/2;
	}

	protected int getFanSweepAngle(){
		return this.fanSweepAngle;
	}
	
	protected void setSpecialOne(final int specialIndex){
		this.specialIndex=specialIndex;
	}
	
}
