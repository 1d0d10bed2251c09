/*
 * Draws an 80 by 80 pixel arrow, rotated by a direction angle around the view's centre. The path
 * and paints are built once in initPaint, which both constructors call. setDirection and setColor
 * only change state that onDraw reads, and onDraw draws only while the view is attached to a
 * window.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SpeedCamDirectionView extends View {

	private int width = 80;
	private int height = 80;
	private float direction;

	private Paint mPaint;
	private Paint mPaint2;
	private Path mPath;
	private boolean mAnimate;
	private int color = Color.RED;

	public SpeedCamDirectionView(final Context context) {
		super(context);
		mPaint = new Paint();
		mPaint2 = new Paint();
		mPath = new Path();
		initPaint();
	}

	public SpeedCamDirectionView(final Context context, final AttributeSet attrs) throws Exception {
		super(context, attrs);
		mPaint = new Paint();
		mPaint2 = new Paint();
		mPath = new Path();
		initPaint();
	}

	public void setDirection(final float newdirection) {
		direction = newdirection;
	}

	public void setColor(final int newColor) {
		if (color != newColor) {
			color = newColor;
			mPaint.setColor(color);
		}
	}

	private void initPaint() {
		// The arrow tip points up at y -35, with base corners at y 40 and a notch at y 35, so once
		// onDraw moves the origin to 40,40 it spans rows 5 to 80.
		mPath.moveTo(0, -35);
		mPath.lineTo(-15, 40);
		mPath.lineTo(0, 35);
		mPath.lineTo(15, 40);
		mPath.close();

		mPaint.setAntiAlias(true);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.FILL);

		mPaint2.setColor(Color.DKGRAY);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (mAnimate) {
			canvas.translate(width / 2, height / 2);
			canvas.rotate(direction);
			canvas.drawPath(mPath, mPaint);

			canvas.drawLine(0, 35, 0, -35, mPaint2);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		mAnimate = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mAnimate = false;
		super.onDetachedFromWindow();
	}

}
