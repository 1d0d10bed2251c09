package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a whole number as up to three digit bitmaps, each scaled to a third of the view width,
 * centred in the view.
 */
public class TachoView extends View {
	/**
	 * The initial -1, or any negative value, draws nothing beyond the plain View.
	 */
	private int value=-1;

	private int nh; // Value für Hunderter Stelle für Bitmap
	private int nz; // Value für Zehner Stelle für Bitmap
	private int ne; // Value für Einer Stelle für Bitmap
	private int wh=-1; // Width Hunderter Stelle
	private int wz=-1; // Width Zehner Stelle
	private int we=-1; // Width Einer Stelle
	private int height;
	private int width;
	private int bmph_w; // Bitmap Width für Hunderter Stelle
	private int bmph_h; // Bitmap Height Hunderter Stelle
	private int bmpz_w; // Bitmap Width für Zehner Stelle
	private int bmpz_h; // Bitmap Height Zehner Stelle
	private int bmpe_w; // Bitmap Width für Einer Stelle
	private int bmpe_h; // Bitmap Height Einer Stelle

	private Rect rho = new Rect(); // Zugehörige Rechtecke
	private Rect rhs = new Rect();
	private Rect rzo = new Rect();
	private Rect rzs = new Rect();
	private Rect reo = new Rect();
	private Rect res = new Rect();

	private Paint ph = new Paint();
	private Paint pz = new Paint();
	private Paint pe = new Paint();

	/**
	 * Static and shared by every TachoView. Each new view decodes all ten bitmaps again and
	 * replaces the entries.
	 */
	protected static Bitmap[] bmps = new Bitmap[10];

	protected Context context;

	/**
	 * Set only in onDraw. Before the first draw of a non-negative value, both are 0.
	 */
	public int drawWidth; // Wird für Platzierung in der View benötigt.
	public int drawHeight;



	/**
	 * Constructor
	 * 
	 */

	public TachoView(Context context) {
		super(context);
		this.context = context;

		initBitmaps();

	}

	public TachoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		initBitmaps();

	}

	public TachoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		initBitmaps();

	}


	public int getValue() {
		return this.value;
	}


	/**
	 * Expected range is 0..999. A value of 1000 gives a hundreds digit of 10, which is past the
	 * end of bmps.
	 */
	public void setValue (int value) {
		this.value = value;
		this.invalidate();
	}

	protected void initBitmaps() {
		// Init n_0
		bmps [0] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_0);
		// Init n_1
		bmps [1] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_1);
		// Init n_2
		bmps [2] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_2);
		// Init n_3
		bmps [3] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_3);
		// Init n_4
		bmps [4] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_4);
		// Init n_5
		bmps [5] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_5);
		// Init n_6
		bmps [6] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_6);
		// Init n_7
		bmps [7] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_7);
		// Init n_8
		bmps [8] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_8);
		// Init n_9
		bmps [9] = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.n_9);

	}


	/**
	 * Takes the size from both specs whatever their mode, so the parent alone decides the size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}

	protected void onDraw(Canvas canvas) {
		if (value < 0) {
			super.onDraw(canvas);
			return;
		}

		// width / 3 is integer division before widening: width 320 gives cw 106. With a 50 px wide
		// "0" bitmap, corr is 2.12, so a digit that wide becomes about 106 px.
		int paddingHor;
		int paddingVer;

		// Skalierungsfaktor Bitmap / Canvas
		// Canvas wird zunächst in 3 Teile geteilt = Hunderterstelle / Zehnerstelle / Einerstelle

		double cw = width / 3;
		// DefaultBreite bestimmen (über Wert 0 mit eingebundenem Wert)
		double bw = bmps[0].getWidth();

		// Korrekturfaktor für Bitmap
		double corr = cw / bw;

		// Aufteilen in 1 / 10 / e 100 Stellen
		// int value  / 100 = Hunderter-Value ; Bsp. : 852 ; 852 / 100 => 8 (Integer)
		nh = value / 100;

		// Bitmapbreite(width) und Höhe(height) bestimmen

		if (nh == 0) {
			// Leading zeros are not drawn and take no width.
			wh = 0;
		} else {
			bmph_w = bmps[nh].getWidth();
			bmph_h = bmps[nh].getHeight();

			wh = (int) (bmph_w * corr); // Breite = Bitmapbreite x korrekturfaktor
		}

		//int value - (nh * 100) / 10 = Zehner-Value : Bsp.: 852 ; 852-(8*100) => 52 ; 52 / 10 => 5 (Integer)
		nz = (value - (nh * 100)) / 10;
		// A zero tens digit is still drawn when the hundreds digit is set: 105 shows three digits,
		// while 5 shows one.
		if (nz == 0 && nh == 0) {
			wz = 0;
		} else {
			bmpz_w = bmps[nz].getWidth();
			bmpz_h = bmps[nz].getHeight();
			wz = (int) (bmpz_w * corr);
		}

		// Gesamtwert - (Hunderterstellenzahl * 100) - (Zehnerzahl * 10)
		ne = value - (nh * 100) - (nz * 10);
		// Einerstelle wird immer dargestellt
		bmpe_w = bmps[ne].getWidth();
		bmpe_h = bmps[ne].getHeight();
		we = (int) (bmpe_w * corr);

		// Every digit gets the height of the "0" bitmap scaled by corr.
		drawHeight = (int)(bmps[0].getHeight() * corr);
		drawWidth = wh + wz + we;
		// Centres the digits: width 320 with drawWidth 212 gives paddingHor 54.
		paddingHor = (width - this.drawWidth) / 2;
		paddingVer = (height - this.drawHeight) / 2;

		// Zeichen Hunderterserie
		if (nh != 0) {
			rho.set(0, 0, bmph_w, bmph_h);

			rhs.set( paddingHor, paddingVer, wh + paddingHor, drawHeight + paddingVer);
			canvas.drawBitmap(	bmps[nh], rho, rhs, ph);
		}

		if (nz != 0 || nh != 0) {
			// Zeichen Zehnerserie
			rzo.set(0, 0, bmpz_w, bmpz_h);

			rzs.set(wh + paddingHor, paddingVer, wh + paddingHor + wz, drawHeight + paddingVer);
			canvas.drawBitmap(bmps[nz], rzo, rzs, pz);
		}

		// Zeichen Einerserie
		reo.set(0, 0, bmpe_w, bmpe_h);

		res.set(wh + paddingHor + wz, paddingVer, wh + paddingHor + wz + we, drawHeight + paddingVer);
		canvas.drawBitmap( bmps[ne], reo, res, pe);

		super.onDraw(canvas);
	}



}
