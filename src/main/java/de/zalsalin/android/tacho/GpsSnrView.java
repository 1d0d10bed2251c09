/*
 * Draws one horizontal bar whose length is a satellite's signal-to-noise value as a percent of the
 * width. The bar is green when fix is set and red otherwise, and callers set fix, snr and height
 * before layout.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GpsSnrView extends View {
	
	private int	value;
	
	private Paint p = new Paint();
	public boolean fix = false;
	public int snr = 0;
	public int height = 0;

	public GpsSnrView(Context context) throws Exception {
		super(context);
	}

	public GpsSnrView(Context context, AttributeSet as) throws Exception {
		super(context, as);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);  
		setMeasuredDimension(parentWidth, height);  
		// Example: snr 35 on a width of 400 px gives a 140 px bar.
		value = (snr*parentWidth)/100;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (fix)
			p.setColor(Color.GREEN);
		else
			p.setColor(Color.RED);
		
		    int c = this.height/5;
		    int h = height-c;
		    // The bar spans two fifths to four fifths of the height. For a height of 50, c is 10,
		    // so it runs from y 20 to y 40.
		    canvas.drawRect(0,c*2, value, h, p);
		
	}

}
