/*
 * Reads the start page from XML in the constructor but applies it only in onFinishInflate, once
 * the child pages exist. A single GestureDetector sees the whole gesture. onInterceptTouchEvent
 * feeds it the down and the moves over the children. onTouchEvent feeds it everything else once
 * this view owns the gesture.
 */
package de.zalsalin.android.tacho.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import de.zalsalin.android.tacho.R;

/**
 * ViewFlipper holding the pages of the main screen. It starts on the page given by the
 * default_screen attribute, and a fling left or right shows the next or previous page.
 */
public class ActivityFlipper extends ViewFlipper {

	private final int defaultScreen;
	private final GestureDetector detector;

	public ActivityFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActivityFlipper);
		// Page 0 when the attribute is absent.
		defaultScreen = a.getInt(R.styleable.ActivityFlipper_default_screen, 0);
		a.recycle();
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only clearly horizontal flings turn the page.
				if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				// A right-to-left fling has a negative velocityX and shows the next page.
				if (velocityX < 0) showNext();
				else showPrevious();
				return true;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setToScreen(defaultScreen);
	}

	public void setToScreen(int screen) {
		// Out-of-range indexes, such as a default_screen beyond the page count, are ignored and
		// the current page stays.
		if (screen >= 0 && screen < getChildCount())
			setDisplayedChild(screen);
	}

	/**
	 * Watches every touch, so a fling over the page's buttons still turns the page and the
	 * buttons receive no click for it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true only once onFling has turned a page, which takes the rest of the gesture
		// from the child.
		return detector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The down has already passed onInterceptTouchEvent.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) detector.onTouchEvent(ev);
		// Claiming every event keeps the moves coming here even when no child took the down.
		return true;
	}
}
