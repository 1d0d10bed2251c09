/*
 * Draws a horizontal compass strip, 80 px high, covering 50° either side of the public bearing
 * field, with a fixed arrow at top centre marking that bearing. A tick is drawn every 11.25°, and
 * the labelled ticks (multiples of 22.5°) show manager.getBearingString text. Colours come from
 * TachoManager by isDayLight, and the text turns red while fix is false. Callers set the public
 * fields and invalidate; after changing isDayLight they must also call refreshPaint.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.zalsalin.android.tacho.data.TachoManager;

public class CompassView extends View {

    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static TachoManager manager;
    private Paint paintLine;
    private Paint paintArrow;
    private Paint paintText;
    private Path arrowPath;
    private int width;
    private int height = 80;
    private static final String TAG = "CompassView";
    public boolean fix = false;
    private Rect r = new Rect();
    public float bearing = 0.0f;
    public boolean isDayLight = true;

    public CompassView(final Context context) throws Exception {
        super(context);
        manager = TachoManager.getManager(context);
        initPaint();
    }

    public CompassView(final Context context, final AttributeSet attrs)
            throws Exception {
        super(context, attrs);
        manager = TachoManager.getManager(context);
        initPaint();
    }

    private void initPaint() {
        this.refreshPaint();
        arrowPath = new Path();
    }

    /**
     * Rebuilds every paint from the day or night colours; onDraw updates only the text colour, so
     * the line and arrow colours change only here.
     */
    public void refreshPaint() {
        paintLine = new Paint();
        paintLine.setColor(manager.getLabelColor(isDayLight));

        paintArrow = new Paint();
        paintArrow.setColor(manager.getLabelColor(isDayLight));
        paintArrow.setStyle(Paint.Style.FILL);

        paintText = new Paint();
        paintText
                .setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paintText.setColor(manager.getFontColor(isDayLight));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // Only the width is taken from the spec; the height stays fixed at 80.
        width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, height);
        float wh = width / 2;

        arrowPath.reset();
        // A downward triangle 14 px wide and 20 px tall at top centre.
        arrowPath.moveTo(wh - 7, 0);
        arrowPath.lineTo(wh + 7, 0);
        arrowPath.lineTo(wh, 20);
        arrowPath.close();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        String bs;
        int lh;
        float x;

        if (fix) {
            paintText.setColor(manager.getFontColor(isDayLight));
        } else {
            paintText.setColor(manager.getRedColor(isDayLight));
        }

        // draw border
        paintLine.setStrokeWidth(2.0f);
        canvas.drawLine(0, height - 1, width, height - 1, paintLine);

        // draw arrow
        canvas.drawPath(arrowPath, paintArrow);

        float min = this.bearing - 50;
        float max = this.bearing + 50;
        // First tick above min: for bearing 100, min is 50 and 50 % 11.25 = 5, so ticks start at
        // 56.25. For bearing 10, min is -40 and Java's signed remainder gives -6.25, so ticks
        // start at -22.5.
        float minC = (float) (min - (min % (360.0 / 32.0)) + (360.0 / 32.0));
        float i;
        // Pixels per degree, since the strip spans 100°.
        float corr = (float) width / 100f;
        boolean showLabel;
        float ic;
        for (i = minC; i < max; i = (float) (i + (360.0 / 32.0))) {
            x = (i - min) * corr;
            showLabel = false;
            // Multiples of 90° get the longest tick (20 px) and largest text; multiples of 45° and
            // 22.5° get 15 px ticks; the rest get unlabelled 10 px ticks.
            if ((i % 90.0f) == 0.0f) {
                lh = (height - 20);
                showLabel = true;
                paintLine.setStrokeWidth(4.0f);
                paintText.setTextSize(37);
            } else if ((i % 45.0f) == 0.0f) {
                lh = (height - 15);
                showLabel = true;
                paintLine.setStrokeWidth(3.0f);
                paintText.setTextSize(30);
            } else if ((i % (360.0 / 16.0)) == 0.0) {
                lh = (height - 15);
                showLabel = true;
                paintLine.setStrokeWidth(1.0f);
                paintText.setTextSize(25);
            } else {
                lh = (height - 10);
                paintLine.setStrokeWidth(1.0f);
            }
            canvas.drawLine(x, lh, x, height, paintLine);
            if(showLabel){
        	ic = i;

        	// Wraps angles to 0..360 for the label text, so -22.5 reads as 337.5 and 382.5 as
        	// 22.5.
        	if(i > 360){
        	    ic = i - 360;
        	} else if (i < 0){
        	    ic = i + 360;
        	}

	        bs = manager.getBearingString(ic);
	        paintText.getTextBounds(bs, 0, bs.length(), r);
	        canvas.drawText(bs, (x - (r.width() / 2)), height - 25, paintText);
            }
        }

    }

}
