/*
 * Draws a compass dial that turns with a heading. changeAspect only stores the heading; the next
 * onDraw rotates the canvas by its negative about the centre, then paints a white disc in a grey
 * ring, a red "N" and a needle of two triangles with the red one toward north, so that half keeps
 * pointing north while the device turns.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galvonex.lab.ar.sys.SPUtil;

/**
 * Compass dial: a ring with a needle whose red half and "N" label point north. The dial is turned
 * by minus the heading set through changeAspect(), so north stays north while the device turns.
 */
public class SPCompassView extends View {

	private static final float STROKE_WIDTH = SPUtil.convert2Pixel(2f);
	private static final float TEXT_SIZE = SPUtil.convert2Pixel(10f);

	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path northPath = new Path();
	private Path southPath = new Path();

	/* heading in degrees, 0 is north */
	private float mAspect;

	public SPCompassView(Context context) {
		super(context);
		init();
	}

	public SPCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SPCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(STROKE_WIDTH);
		ringPaint.setColor(Color.DKGRAY);

		textPaint.setColor(Color.RED);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void changeAspect(float aspect) {
		mAspect = aspect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Taking off the stroke width keeps the ring inside the view: 200 by 100 pixels gives
		// centre (100, 50) and radius 50 minus the stroke.
		final float radius = Math.min(cx, cy) - STROKE_WIDTH;

		// The needle stops a text size and a stroke short of the ring, leaving room for the "N"
		// above its tip.
		final float needle = radius - TEXT_SIZE - STROKE_WIDTH, halfWidth = radius / 6f;

		canvas.save();
		// Positive angles turn clockwise, so a heading of 90 (facing east) turns the dial 90
		// degrees anticlockwise and north points left.
		canvas.rotate(-mAspect, cx, cy);

		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, radius, ringPaint);
		// Back to dark grey stroke, as init set it, after the white fill.
		ringPaint.setColor(Color.DKGRAY);
		ringPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, radius, ringPaint);

		canvas.drawText("N", cx, cy - needle - STROKE_WIDTH, textPaint);

		northPath.reset();
		northPath.moveTo(cx, cy - needle);
		northPath.lineTo(cx - halfWidth, cy);
		northPath.lineTo(cx + halfWidth, cy);
		northPath.close();
		needlePaint.setColor(Color.RED);
		canvas.drawPath(northPath, needlePaint);

		southPath.reset();
		southPath.moveTo(cx, cy + needle);
		southPath.lineTo(cx - halfWidth, cy);
		southPath.lineTo(cx + halfWidth, cy);
		southPath.close();
		needlePaint.setColor(Color.GRAY);
		canvas.drawPath(southPath, needlePaint);

		canvas.restore();
	}
}
