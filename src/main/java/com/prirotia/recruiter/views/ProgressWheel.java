/*
 * Draws a quarter-circle arc inset by the stroke width and advances its start angle on every draw.
 * It asks for another frame while it is visible, so the arc keeps rotating.
 */
package com.prirotia.recruiter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc that shows work in progress; it turns for as long as it is visible.
 */
public class ProgressWheel extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private float mStartAngle;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		mPaint.setColor(0xFF1E88E5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mPaint.getStrokeWidth();
		mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(mBounds, mStartAngle, 90, false, mPaint);
		// Each frame turns the arc 8 degrees, so a full turn takes 45 frames, and the modulo keeps
		// the angle from 0 to 359.
		mStartAngle = (mStartAngle + 8) % 360;
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
