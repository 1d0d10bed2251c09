/*
 * Subclass of TachoView that changes only the bitmaps: initBitmaps fills slots 0 to 9 of the
 * inherited bmps array from the nm_ drawables, and the constructors just pass through.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class TachoHudView extends TachoView {

	/**
	 * The three constructors match View's standard ones, so the view can be built in code or
	 * inflated from a layout.
	 */
	public TachoHudView(Context context) {
		super(context);
	}

	public TachoHudView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TachoHudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initBitmaps() {
		// Slot i receives drawable nm_i, except slot 1, which takes nm_1f.
		bmps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_0);
		bmps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_1f);
		bmps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_2);
		bmps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_3);
		bmps[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_4);
		bmps[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_5);
		bmps[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_6);
		bmps[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_7);
		bmps[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_8);
		bmps[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.nm_9);
	}

}
