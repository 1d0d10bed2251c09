/*
 * Draws a recorded route onto a mapsforge map as an overlay. The constructor resolves the label
 * strings and builds every paint once, and drawOverlayBitmap projects each recorded coordinate to
 * pixels on every redraw. While walking the samples, it joins them with a line and finds stretches
 * of zero speed. It sorts those stretches by duration into short and long breaks and marks each at
 * its middle sample. It then flags the start and end points with their timestamps and writes a
 * three-line colour legend in the top-left corner. All arrays of the RecordRouteData are read at
 * the same index, so the longitude, speed and time arrays need at least as many entries as
 * latitudes.
 */
package de.zalsalin.android.tacho.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.RecordRouteData;

import java.util.ArrayList;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class RouteMapOverlay extends Overlay {

    private Paint paintRoute;
    /**
     * Filled paints for the start flag (green), the long-break dots and end flag (red), and the
     * short-break dots (yellow); paintEndPoints is the black pole shared by both flags.
     */
    private Paint paintEndPointsG;
    private Paint paintEndPoints;
    private Paint paintEndPointsR;
    private Paint paintEndPointsY;
    private Paint paintText;
    /**
     * Legend text paints at size 25 with a black drop shadow to stay readable over map tiles;
     * their colours match the route line and break dots they explain.
     */
    private Paint paintLabelRoute;
    private Paint paintLabelR;
    private Paint paintLabelY;

    private RecordRouteData data;

    private String labelRoute;
    private String labelBreaks;
    private String labelLongBreaks;
    
    public RouteMapOverlay(Context context, RecordRouteData data) {
        this.data = data;

        labelRoute = context.getString(R.string.str_route);
        labelBreaks = context.getString(R.string.str_breaksnotlong);
        labelLongBreaks = context.getString(R.string.str_breakslong);
        
        Resources r = context.getResources();
        
        paintRoute = new Paint();
        paintRoute.setColor(r.getColor(R.color.lila));
        paintRoute.setStrokeWidth(3);
        
        paintEndPoints = new Paint();
        paintEndPoints.setColor(Color.BLACK);
        paintEndPoints.setStrokeWidth(3);
        
        paintEndPointsG = new Paint();
        paintEndPointsG.setColor(r.getColor(R.color.gruen));
        paintEndPointsG.setStyle(Style.FILL);
        
        paintEndPointsR = new Paint();
        paintEndPointsR.setColor(Color.RED);
        paintEndPointsR.setStyle(Style.FILL);
        
        paintEndPointsY = new Paint();
        paintEndPointsY.setColor(Color.YELLOW);
        paintEndPointsY.setStyle(Style.FILL);
        
        paintLabelRoute = new Paint();
        paintLabelRoute.setColor(r.getColor(R.color.lila));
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

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
        // An empty route has no first or last point, so this returns before the start and end
        // markers would dereference null.
        if(data.latitudes.length==0) { return; }        
        
        
        Point last = null;
        Point first = null;
        
        // Index of the first zero-speed sample of the current break, or -1 while no break is open.
        int lastBreakIndex = -1;
        
        // -1 means there is no previous sample, so sample 0 can never open or close a break.
        float lastSpeed = -1;
        
        ArrayList<Point> shortBreaks = new ArrayList<Point>();
        ArrayList<Point> longBreaks = new ArrayList<Point>();
        
        for(int i=0; i<data.latitudes.length; i++) {
            GeoPoint geoPoint = new GeoPoint(data.latitudes[i], data.longitudes[i]);
            Point now = new Point();
            // On the first sample, last and first are aliased to the same Point, which toPixels
            // then fills, so the first drawLine is a zero-length segment and needs no special
            // case.
            if(last==null) { last = now; first = now; }
            projection.toPixels(geoPoint, now);
            canvas.drawLine(last.x, last.y, now.x, now.y, paintRoute);
            last = now;
            
            float speed = data.speed[i];
            
            // A break needs at least two consecutive zero-speed samples and opens at the earlier
            // one (i-1). A lone zero between moving samples is ignored, and a break still open
            // after the last sample is never drawn.
            if(lastSpeed==0) { // Pause wird betrachtet
                if(speed==0) { // Pause wird fortgesetzt
                    if(lastBreakIndex<0) { lastBreakIndex=i-1; } // Pause beginnt
                } else if(lastBreakIndex>=0) { // Pause wird beendet
                    // The marker goes on the middle sample of the break; a break from index 4 to 9
                    // gives 4 + (9-4)/2 = 6 with integer division.
                    int n = lastBreakIndex + (i-1-lastBreakIndex)/2;
                    GeoPoint geoBreak = new GeoPoint(data.latitudes[n], data.longitudes[n]);
                    Point b = new Point();
                    projection.toPixels(geoBreak, b);
                    
                    long ms1 = data.times[lastBreakIndex];
                    long ms2 = data.times[i-1];
                    
                    // The duration runs between the first and last zero-speed samples in
                    // milliseconds; under 60000 ms counts as short (yellow), 60000 ms or more as
                    // long (red).
                    if((ms2-ms1)<60*1000) { shortBreaks.add(b); } else { longBreaks.add(b); }
                    lastBreakIndex = -1;
                }
            }
            
            lastSpeed = speed;
            
        }
        
        // Break dots are drawn only after the whole route, so they lie on top of the line.
        for(Point b: shortBreaks) {
            canvas.drawCircle(b.x, b.y, 6, paintEndPointsY);
        }
        
        for(Point b: longBreaks) {
            canvas.drawCircle(b.x, b.y, 6, paintEndPointsR);
        }
        
        // Timestamp text starts 6 px right of the point, with its baseline at the point's height.
        canvas.drawText(data.start.toLocaleString(), first.x+6, first.y, paintText);
        this.drawEndMarker(canvas, first, paintEndPointsG);
        
        canvas.drawText(data.stop.toLocaleString(), last.x+6, last.y, paintText);
        this.drawEndMarker(canvas, last, paintEndPointsR);
        
        Rect bounds = new Rect();
        
        // Only the short-break label is measured, and its height serves all three legend lines,
        // since every legend paint uses text size 25.
        paintLabelY.getTextBounds(labelBreaks, 0, labelBreaks.length(), bounds);
        
        int height = bounds.bottom-bounds.top;
        
        // Each baseline is 10 px plus one text height below the previous one; a height of 18 gives
        // baselines at 28, 56 and 84.
        int offset = 10+height;        
        canvas.drawText(labelRoute, 10, offset, paintLabelRoute);
        
        offset += height + 10;
        canvas.drawText(labelBreaks, 10, offset, paintLabelY);
        
        offset += height + 10;
        canvas.drawText(labelLongBreaks, 10, offset, paintLabelR);
    }
    
    /**
     * Draws a flag: a 25 px black pole rising from the point, with a 15 x 10 px coloured rectangle
     * at its top.
     */
    private void drawEndMarker(Canvas c, Point end, Paint markerPaint) {
        c.drawLine(end.x, end.y, end.x, end.y-25, paintEndPoints);
        c.drawRect(end.x, end.y-25, end.x+15, end.y-15, markerPaint);        
    }

}
