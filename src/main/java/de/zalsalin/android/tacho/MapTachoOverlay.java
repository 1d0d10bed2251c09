/*
 * Draws the live dashboard over the map: icons for nearby speed cameras at their map positions, a
 * speed box in the top right corner and a trip distance box in the bottom right corner. The owning
 * activity pushes values through the setters and then invalidates the map, and draw only reads the
 * stored values. Text sizes come from the manager's map speedometer size, with the distance at two
 * thirds of it, and an optional digital font is loaded from the assets.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.zalsalin.android.tacho.data.PoiData;
import de.zalsalin.android.tacho.data.TachoManager;

import java.util.ArrayList;

public class MapTachoOverlay extends Overlay {
	
	private Context context;
	protected TachoManager manager;
	
	/**
	 * Shown until setSpeed is first called.
	 */
	private String speed = "--,-";
	private float cyclometer = 0;
	/**
	 * Both text measurements in draw use this one Rect; each getTextBounds call overwrites it.
	 */
	private Rect bounds = new Rect();
	private String unit, unit2;

	/**
	 * Null until setSafetyCams is called, and while null draw skips the camera icons.
	 */
	private ArrayList<PoiData> scs;
	
	private Paint paintBackground;
	private Paint paintLine;
	private Paint paintSpeed;
	private Paint paintCyclometer;
	
	public MapTachoOverlay(Context context) {
		this.context = context;
		manager = TachoManager.getManager(context);
		
		paintBackground = new Paint();
		paintBackground.setColor(Color.BLACK);

		paintLine = new Paint();
		paintLine.setColor(Color.DKGRAY);		
		paintLine.setStrokeWidth(5);
		paintLine.setStyle(Style.STROKE);

		paintSpeed = new Paint();
		paintSpeed.setColor(Color.WHITE);
		paintSpeed.setTextSize(manager.getMapSpeedoSize());
		
		paintCyclometer = new Paint();
		paintCyclometer.setColor(Color.WHITE);
		paintCyclometer.setTextSize(manager.getMapSpeedoSize() * 2 / 3);
		
		if (manager.getBooleanProperty(TachoManager.KEY_USEDIGITALFONT)){
			Typeface tfont = Typeface.createFromAsset(context.getAssets(),
					"xdroid.ttf");
			paintSpeed.setTypeface(tfont);
			paintCyclometer.setTypeface(tfont);
		}
	}
	
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setCyclometer(float cyclometer) {
		this.cyclometer = cyclometer;
	}
	
	public void setUnit2(String unit2) {
		this.unit2 = unit2;
	}

	public void setSafetyCams(ArrayList<PoiData> scs) {
		this.scs = scs;
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadows) {
		// Blitzer einzeichnen
		if (scs!=null) {
			for (PoiData poi : scs) {
				GeoPoint p = new GeoPoint(
						(int)(poi.getLatitude() * 1E6F),
						(int)(poi.getLongitude() * 1E6F));

				Paint paint = new Paint();
				paint.setStrokeWidth(1);
				paint.setARGB(255, 255, 255, 255);
				paint.setStyle(Paint.Style.STROKE);
				
				Point myScreenCoords = new Point();
				mapView.getProjection().toPixels(p, myScreenCoords);
				
				try {
					// Each icon is decoded again on every draw and centred on the projected point
					// by subtracting half its width and height; a failed decode is printed and
					// only that camera is skipped.
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), poi.getIcon(context));
					canvas.drawBitmap(bmp, myScreenCoords.x-bmp.getWidth()/2,myScreenCoords.y-bmp.getHeight()/2, paint);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				
			}
		}
		
		String text = speed + " " + unit;
		paintSpeed.getTextBounds(text, 0, text.length(), bounds);
		// The speed box is right-aligned: text width plus 20 px is subtracted from the view width,
		// and the baseline sits at text height plus 10. For text 100 px wide on a 480 px view, x =
		// 360 and the box spans from 340 to 480.
		int x = mapView.getWidth()-(bounds.right-bounds.left + 20);
		int y = bounds.bottom-bounds.top + 10;
		canvas.drawRect(x - 20, 0, mapView.getWidth(), y + 20, paintBackground);
		// The same rectangle is drawn twice, first filled black and then outlined with the 5 px
		// dark grey stroke.
		canvas.drawRect(x - 20, 0, mapView.getWidth(), y + 20, paintLine);
		canvas.drawText(text, x , y, paintSpeed);
		
		// This sets exactly three decimals on the manager's shared numberFormat, which stays set
		// for other users of it.
		manager.numberFormat.setMaximumFractionDigits(3);
		manager.numberFormat.setMinimumFractionDigits(3);
		text = manager.numberFormat.format(cyclometer) + " " + unit2;
		paintCyclometer.getTextBounds(text, 0, text.length(), bounds);
		x = mapView.getWidth()-(bounds.right-bounds.left + 20);
		y = mapView.getHeight()-20;
		// The box top sits text height plus 40 px above the bottom edge, and the baseline 20 px
		// above it.
		canvas.drawRect(x - 20, mapView.getHeight()-(bounds.bottom-bounds.top) - 40, mapView.getWidth(), mapView.getHeight(), paintBackground);
		canvas.drawRect(x - 20, mapView.getHeight()-(bounds.bottom-bounds.top) - 40, mapView.getWidth(), mapView.getHeight(), paintLine);
		canvas.drawText(text, x , y, paintCyclometer);
	}
}
