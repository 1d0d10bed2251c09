/*
 * Plots a y series against an x series whose values are milliseconds, judging by the minute
 * labels, inside axes drawn with a 5 px margin. Callers hand in data through setxValues and
 * setyValues, either letting them scan for the bounds or passing the bounds directly. onMeasure
 * records the size, and onDraw draws the axes and, when both arrays are set and the x range is
 * wider than the chart, a curve. The curve averages the y samples falling within each step of
 * roughly one pixel.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.zalsalin.android.tacho.data.TachoManager;

public class ChartView extends View {

    private Paint paintAxis;
    private Paint paintText;
    private Paint paintCurve;
    private String unit;
    private int width;
    private int height;
    private int chartWidth;
    private int chartHeight;
    private long[] xValues;
    private long[] yValues;
    private long minX;
    private long maxX;
    private long minY;
    private long maxY;

    /**
     * Scans for min and max; an empty array keeps the bounds from the previous call.
     */
    public void setxValues(long[] xValues) {
	this.xValues = xValues;

	for (int i = 0; i < xValues.length; i++) {
	    long v = xValues[i];
	    if (i == 0) {
		maxX = v;
		minX = v;
	    } else {
		if (maxX < v) {
		    maxX = v;
		}
		if (minX > v) {
		    minX = v;
		}
	    }
	}
    }

    /**
     * Uses the caller's bounds as given, without checking them against the data.
     */
    public void setxValues(long[] xValues, long minX, long maxX) {
	this.xValues = xValues;
	this.minX = minX;
	this.maxX = maxX;
    }

    public void setyValues(long[] yValues) {
	this.yValues = yValues;

	for (int i = 0; i < yValues.length; i++) {
	    long v = yValues[i];
	    if (i == 0) {
		maxY = v;
		minY = v;
	    } else {
		if (maxY < v) {
		    maxY = v;
		}
		if (minY > v) {
		    minY = v;
		}
	    }
	}
    }

    public void setyValues(long[] yValues, long minY, long maxY) {
	this.yValues = yValues;
	this.minY = minY;
	this.maxY = maxY;
    }

    public ChartView(Context context) {
	super(context);
	initPaint();
    }

    public ChartView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initPaint();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initPaint();
    }

    private void initPaint() {
	paintAxis = new Paint();
	paintAxis.setColor(Color.LTGRAY);

	paintText = new Paint();
	paintText.setColor(Color.LTGRAY);
	paintText.setTextSize(15);
	Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	paintText.setTypeface(font);

	paintCurve = new Paint();
	paintCurve.setColor(Color.BLUE);

	try {
	    // Suffix for the y labels; if the manager lookup throws, the labels show bare numbers.
	    unit = " " + TachoManager.getManager().str_unit;
	} catch (Exception e) {
	    unit = "";
	    Log.e("AndroidTacho", e.getMessage(), e);
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	width = MeasureSpec.getSize(widthMeasureSpec);
	height = MeasureSpec.getSize(heightMeasureSpec);
	// Ten pixels are reserved for the 5 px margin on each side of the axes.
	chartWidth = width - 10;
	chartHeight = height - 10;
	Log.d("AndroidTacho", "ChartView: chartWidth = " + chartWidth
		+ ", chartHeight = " + chartHeight);

	setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	long rangeX = maxX - minX;

	// y scala
	canvas.drawLine(5, 5, 5, height - 5, paintAxis);
	// x scala
	canvas.drawLine(5, height - 5, width - 5, height - 5, paintAxis);

	// Draws only when rangeX exceeds chartWidth, so the per-pixel interval below is at least 1. Any
	// maxY fits, as yCorrection scales the values to chartHeight.
	if (xValues != null && yValues != null && rangeX > chartWidth) {
	    // draw y to x track
	    drawValueXbYs(canvas);
	}
    }

    private void drawValueXbYs(Canvas canvas) {
	long rangeX;
	int xIntervall;
	float yCorrection;
	float xCorrection;

	rangeX = maxX - minX;
	// maxY/(chartHeight-chartHeight/10) means we give 10% extra space
	// (chartHeight/10) above maxY, to have a blank space above the graph
	yCorrection = ((float) maxY) / (chartHeight - chartHeight / 10);
	xCorrection = ((float) rangeX) / chartWidth;
	// Data units per pixel, truncated: rangeX 600000 over chartWidth 300 gives 2000.
	xIntervall = (int) (rangeX / chartWidth);

	// draw X marker
	for (int i = chartWidth / 5; i <= chartWidth; i = i + chartWidth / 5) {
	    // Minute label for the marker at pixel i: with rangeX 600000 and chartWidth 300, i = 60
	    // gives 600000 / 5 / 60000 = 2 min.
	    long value = (long) (rangeX / ((float) chartWidth / (float) i) / 60000f);
	    drawXMarker(canvas, i + 5, Long.toString(value) + " min");
	}

	// draw Y marker
	drawYMarker(canvas, height - 5 - maxY / yCorrection,
		Long.toString(maxY));
	drawYMarker(canvas, height - 5 - maxY / yCorrection / 4 * 3, Long
		.toString(maxY / 4 * 3));
	drawYMarker(canvas, height - 5 - maxY / yCorrection / 2, Long
		.toString(maxY / 2));
	drawYMarker(canvas, height - 5 - maxY / yCorrection / 4, Long
		.toString(maxY / 4));

	float x = 0;
	float y = 0;
	float lastX = 5;
	// The curve starts at the left axis at the first y sample; the first x value itself is not
	// placed.
	float lastY = height - 5 - yValues[0] / yCorrection;

	long xIntStart = 0;

	long ySum = 0;
	int yCount = 0;

	// The y samples since the last drawn point are summed, and once x has advanced by at least
	// xIntervall a segment is drawn to their average, so each segment covers about one pixel.
	for (int i = 1; i < xValues.length; i++) {
	    long xValue = xValues[i] - minX;
	    ySum += yValues[i];
	    yCount++;
	    long xInt = xValue - xIntStart;
	    if (xInt >= xIntervall) {
		x = (int) (xValue / xCorrection) + 5;
		// yCorrection is zero when maxY is zero; that case draws along the baseline instead of
		// dividing.
		if (yCorrection == 0) {
		    y = height - 5;
		} else {
		    y = height - 5 - ySum / yCount / yCorrection;
		}
		canvas.drawLine(lastX, lastY, x, y, paintCurve);
		xIntStart = xValue;
		ySum = 0;
		yCount = 0;
		lastX = x;
		lastY = y;
	    }
	}
    }

    private void drawYMarker(Canvas canvas, float yMarker, String text) {
	text = text + unit;
	canvas.drawLine(5, yMarker, 10, yMarker, paintAxis);
	// The text is shifted down by half its size to sit roughly centred on the 5 px tick.
	canvas.drawText(text, 15, yMarker + paintText.getTextSize() / 2,
		paintText);
    }

    private void drawXMarker(Canvas canvas, float xMarker, String text) {
	Rect r = new Rect();
	paintText.getTextBounds(text, 0, text.length(), r);
	canvas.drawLine(xMarker, height - 5, xMarker, height - 10, paintAxis);
	// The measured text bounds centre the label on the tick, and 12 px above the bottom keeps it
	// clear of the tick.
	canvas.drawText(text, xMarker - r.width() / 2, height - 12, paintText);
    }
}
