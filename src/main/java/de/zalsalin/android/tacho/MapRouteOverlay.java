/*
 * Draws a recorded route onto a Google map. It joins all recorded points with a line, marks stops
 * as circles, flags the start and end with small markers labelled by their timestamps, and draws a
 * three-line legend at the top left. Paints and legend strings are prepared once in the
 * constructor, while draw reprojects every point on each call, so the route follows panning and
 * zooming. A stop is a run of consecutive zero-speed samples, classed as short or long by the time
 * between its first and last sample.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.zalsalin.android.tacho.data.RecordRouteData;

import java.util.ArrayList;

public class MapRouteOverlay extends Overlay {
	
	/**
	 * draw reads latitudes, longitudes, speed and times by the same index, so all four arrays must
	 * have the same length.
	 */
	private RecordRouteData data;
	
	private Paint paintRoute;
	private Paint paintEndPoints;
	private Paint paintEndPointsG;
	private Paint paintEndPointsR;
	private Paint paintEndPointsY;
	private Paint paintText;
	private Paint paintLabelRoute;
	private Paint paintLabelY;
	private Paint paintLabelR;
	
	private String labelRoute;
	private String labelBreaks;
	private String labelLongBreaks;
	
	public MapRouteOverlay(Context context, RecordRouteData data) {
		this.data = data;
		labelRoute = context.getString(R.string.str_route);
		labelBreaks = context.getString(R.string.str_breaksnotlong);
		labelLongBreaks = context.getString(R.string.str_breakslong);
		
		Resources res = context.getResources();
		
		paintRoute = new Paint();
		paintRoute.setColor(res.getColor(R.color.lila));
		paintRoute.setStrokeWidth(3);
		
		paintEndPoints = new Paint();
        paintEndPoints.setColor(Color.BLACK);
        paintEndPoints.setStrokeWidth(3);
        paintEndPointsG = new Paint();
        paintEndPointsG.setColor(res.getColor(R.color.gruen));
        paintEndPointsG.setStyle(Style.FILL);
        paintEndPointsR = new Paint();
        paintEndPointsR.setColor(Color.RED);
        paintEndPointsR.setStyle(Style.FILL);
        paintEndPointsY = new Paint();
        paintEndPointsY.setColor(Color.YELLOW);
        paintEndPointsY.setStyle(Style.FILL);

        paintLabelRoute = new Paint();
        paintLabelRoute.setColor(res.getColor(R.color.lila));
        paintLabelRoute.setTextSize(25);
        paintLabelRoute.setShadowLayer(2, 1, 1, Color.BLACK);
        paintLabelR = new Paint();
        paintLabelR.setColor(Color.RED);
        paintLabelR.setTextSize(25);
        paintLabelR.setShadowLayer(2, 1, 1, Color.BLACK);
        paintLabelY = new Paint();
        paintLabelY.setColor(Color.YELLOW);
        paintLabelY.setTextSize(25);
        paintLabelY.setShadowLayer(2, 1, 1, Color.BLACK);
        
        paintText = new Paint();
        paintText.setColor(Color.BLACK);
        paintText.setTextSize(15);

		
	}

	
	public void draw(Canvas canvas, MapView mapView, boolean ignore) {
		// An empty route draws nothing, not even the legend.
		if (data.latitudes.length ==0) {
			return;
			
		} else {
			Point pFirst = null;
			Point p1 = null;
			Point p2 = null;
			int breakindex = -1;
			float speed1 = -1;
			ArrayList<Point> breaks = new ArrayList<Point>();
			ArrayList<Point> longbreaks = new ArrayList<Point>();
			
			for (int i = 0; i < data.latitudes.length; i++) {
		        GeoPoint point = new GeoPoint(
		        	(int)(data.latitudes[i] * 1E6),
		        	(int)(data.longitudes[i] * 1E6));
		        
		        p2 = new Point();
				// On the first point p1 is the same object as p2, so the first drawLine is a
				// zero-length segment once p2 is projected.
				if (p1 == null) {
					pFirst = p2;
					p1 = p2;
				}
			        
		        // toPixels fills p2 in place, which is why p2 is a fresh Point on each pass: the
		        // previous point, held in p1 and for the first one in pFirst, must not be
		        // overwritten.
		        mapView.getProjection().toPixels(point, p2);
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paintRoute);
				p1=p2;

				// nach Stopps schauen
				float speed2 = data.speed[i];
				// A pause begins when two consecutive speeds are zero, with breakindex set to the
				// earlier one, and ends at the next non-zero speed. speed1 starts at -1 so the
				// first sample never counts as the earlier half of a pair.
				if (speed1 == 0) {
					if (speed2 == 0) {
						// in Pause
						if (breakindex<0) {
							// Breakbeginn speichern
							breakindex=i-1;
						}
					} else {
						// Break beendet
						if (breakindex>=0) {
							// einen Array der Breaks bauen
	
							// Mittelpunkt errechnen
							int breakmid = breakindex+((i-1)-breakindex)/2;
					        // The marker goes on the middle sample of the stop: for a stop from
					        // index 4 to a last zero sample at 9, breakmid = 4 + (9-4)/2 = 6 by
					        // integer division.
					        GeoPoint pointbreak = new GeoPoint(
					        	(int)(data.latitudes[breakmid] * 1E6),
					        	(int)(data.longitudes[breakmid] * 1E6));
					        Point pointbreaks=new Point();
					        mapView.getProjection().toPixels(pointbreak, pointbreaks);
				        
					        // nicht lange Pause
							long pausems=data.times[breakindex]; // start
							// Duration runs from the first to the last zero-speed sample; below
							// 60000 the stop goes to the yellow short-break list, otherwise to the
							// red long-break list.
							pausems=data.times[(i-1)]-pausems; // ende
					        if (pausems<60000) {
					        	breaks.add(pointbreaks);
							} else {
								longbreaks.add(pointbreaks);
							}
							// Resetting lets the next zero run open a new break; a stop still
							// running at the last sample is never closed and so gets no circle.
							breakindex=-1;
						}
					}
				}
				
				// Werte speichern
				speed1=speed2;
			}
			
			// breaks einzeichnen
			for (Point point : breaks) {
				// Circles are drawn only after the whole line so they sit on top of it.
				canvas.drawCircle(point.x, point.y, 6, paintEndPointsY);				
			}
			
			for (Point point : longbreaks) {
				canvas.drawCircle(point.x, point.y, 6, paintEndPointsR);				
			}
			
			// Begin und Ende einzeichnen
			canvas.drawText(data.start.toLocaleString(),pFirst.x+6, pFirst.y, paintText);
			// The start gets a green flag; at the end p2 holds the last projected point, which
			// gets a red flag.
			drawEndMarker(canvas, pFirst, paintEndPointsG);
			
			canvas.drawText(data.stop.toLocaleString(),p2.x+6, p2.y, paintText);
			drawEndMarker(canvas, p2, paintEndPointsR);
      
			// Legende zeichnen
			Rect rect = new Rect();
			// The line height for all three legend lines comes from the short-break label's bounds
			// at size 25, plus 10 px spacing; y grows by that step before each line because
			// drawText places text by its baseline.
			paintLabelY.getTextBounds(labelBreaks, 0, labelBreaks.length(), rect);
	        int y= 0;
	        int x= 10;
	        y= y + rect.bottom - rect.top + 10;
			canvas.drawText(labelRoute, x, y, paintLabelRoute);
	        y= y + rect.bottom - rect.top + 10;
	        canvas.drawText(labelBreaks, x, y, paintLabelY);
	        y= y + rect.bottom - rect.top + 10;
	        canvas.drawText(labelLongBreaks, x, y, paintLabelR);
		}
	}	

	
	/**
	 * Draws a 25 px black pole upward from the point, with a 15 by 10 px filled flag at its top in
	 * the given paint.
	 */
	private void drawEndMarker(Canvas canvas, Point p, Paint paint) {
		canvas.drawLine(p.x, p.y, p.x, p.y-25, paintEndPoints);
		canvas.drawRect(p.x, p.y-25, p.x+15, p.y-15, paint);	
	}
}
