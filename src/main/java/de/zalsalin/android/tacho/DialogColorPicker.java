/*
 * Shows a fixed grid of colour fields in a dialog and hands the tapped colour back. The dialog
 * keeps the listener, start colour and request code. Its PaletteView sizes itself to the grid's
 * shape, paints every cell with colorAt and, when the finger lifts, maps the touch point to a
 * cell. It then reports that cell's colour with the request code and dismisses the dialog. Drawing
 * and picking both go through colorAt, so the colour reported is always the one painted under the
 * finger.
 */
package de.zalsalin.android.tacho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker dialog: a palette of hues in several shades, a grey row and, at the bottom, the
 * current colour. Tapping a field reports its colour with the request code and closes the dialog.
 */
public class DialogColorPicker extends Dialog {

	public interface OnColorChangedListener {
		/**
		 * rc is the request code given to the dialog, passed back unchanged with the picked
		 * colour.
		 */
		void colorChanged(int color, int rc);
	}

	private static final int COLS = 8;
	private static final int ROWS = 7;

	private OnColorChangedListener listener;
	private int initialColor;
	private int rc;

	public DialogColorPicker(Context context, OnColorChangedListener listener, int initialColor, int rc) {
		super(context);
		setInits(context, listener, initialColor, rc);
	}

	/**
	 * Public, so an existing dialog can be pointed at another listener, colour and request code.
	 * The view reads these fields on every draw and touch.
	 */
	public void setInits(Context context, OnColorChangedListener listener, int initialColor, int rc) {
		this.listener = listener;
		this.initialColor = initialColor;
		this.rc = rc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.str_pickcolor);
		setContentView(new PaletteView(getContext()));
	}

	/**
	 * Rows 0-4 run from pale to dark shades, row 5 from white to black, row 6 is the current colour.
	 */
	private int colorAt(int col, int row) {
		if (row == ROWS - 1)
			return initialColor;
		// Row 5 is grey, with value 1 - col/7: column 0 is white and column 7 is black.
		if (row == ROWS - 2)
			return Color.HSVToColor(new float[] { 0, 0, 1f - col / (COLS - 1f) });
		// Hue steps 45 degrees per column. Saturation is 0.4 in row 0, 0.7 in row 1 and 1 below
		// that. Value is 1 down to row 2, then 0.7 in row 3 and 0.4 in row 4. For example, column
		// 2, row 3 gives hue 90, saturation 1 and value 0.7.
		return Color.HSVToColor(new float[] { col * 360f / COLS, row < 2 ? 0.4f + 0.3f * row : 1f,
				row > 2 ? 1f - 0.3f * (row - 2) : 1f });
	}

	private class PaletteView extends View {
		private final Paint paint = new Paint();

		PaletteView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// Height is width times 7/8, so the cells stay square; a 400 px wide view is 350 px
			// tall.
			setMeasuredDimension(w, w * ROWS / COLS);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cw = getWidth() / (float) COLS;
			float ch = getHeight() / (float) ROWS;
			for (int row = 0; row < ROWS; row++)
				for (int col = 0; col < COLS; col++) {
					paint.setColor(colorAt(col, row));
					canvas.drawRect(col * cw, row * ch, (col + 1) * cw, (row + 1) * ch, paint);
				}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Clamped because a lift at the right or bottom edge, or outside the view, gives
				// an index past the grid. For example, x = 400 in a 400 px view gives 8, which is
				// clamped to 7.
				int col = Math.min(COLS - 1, Math.max(0, (int) (event.getX() * COLS / getWidth())));
				int row = Math.min(ROWS - 1, Math.max(0, (int) (event.getY() * ROWS / getHeight())));
				listener.colorChanged(colorAt(col, row), rc);
				dismiss();
			}
			// Returning true for every action keeps the gesture, so the ACTION_UP of the same
			// touch reaches this view.
			return true;
		}
	}
}
