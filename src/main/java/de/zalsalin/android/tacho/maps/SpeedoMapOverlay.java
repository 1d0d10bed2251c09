/*
 * Draws the live map's heads-up layer: a bearing arrow at the current position, an icon at each
 * nearby speed camera, and boxed readouts of speed at the top right and the cyclometer at the
 * bottom right. The activity pushes values in through the setters, and drawOverlayBitmap reads
 * whatever is stored at redraw time, so each field keeps its last value until replaced. The arrow
 * bitmap is decoded once in the constructor and may be released with releaseRessources only when
 * the overlay will not be drawn again. Text sizes and the optional digital font come from the
 * TachoManager preferences at construction.
 */
package de.zalsalin.android.tacho.maps;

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

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.PoiData;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.tools.Tools;

import java.util.ArrayList;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

/**
 * Dial Overlay
 */
public class SpeedoMapOverlay extends Overlay {
	
	/**
	 * Sentinel for an unknown bearing; it is compared against the float bearing, so any stored
	 * bearing equal to -1 hides the arrow.
	 */
	public static final int NO_BEARING = -1;
	
    /**
     * GPS-Speed-String
     */
    private String speed = "--,-";
    
    /**
     * Distance shown in the bottom box, formatted with three decimals at draw time.
     */
    private float cyclometer = 0;

    /**
     * Einheit der Geschwindigkeitsanzeige
     */
    private String unit;
    
    private String unit2;

    /**
     * Rechteck zur Ermittlung der Textgrenzen
     */
    private Rect bounds = new Rect();
    
    private GeoPoint geoPoint;
    
    private float bearing;
    
    private boolean autocenter = true;
    
    private Bitmap markerBearing;
    
    /**
     * Half the arrow bitmap's height and width, used to centre it on the position.
     */
    private int markerDimH;
    private int markerDimW;
    
    /**
     * Nearby speed cameras to draw; null until the activity sets a list.
     */
    private ArrayList<PoiData> scs;
    
    /**
     * Kept so camera icons can be decoded while drawing.
     */
    private Context context;
    
	/**
	 * Position where the arrow is drawn; while it is null, no arrow is drawn.
	 */
	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

    /**
     * Paint-Profil des Hintergrunds
     */
    private Paint paintBackground;

    /**
     * Paint-Profil der Umrandung
     */
    private Paint paintLine;

    /**
     * Paint-Profil der Werte
     */
    private Paint paintSpeed;
    
    private Paint paintCyclometer;

    /**
     * Konstruktor. Setzt Paint-Elemente nach den Konfigurierungen der
     * Preferences.
     * 
     * @param context
     *            Context, unter welchem die Manager-Instanz abgefragt werden
     *            kann
     */
    public SpeedoMapOverlay(Context context) {
        super();
        this.context = context;
        
        // Manager ermitteln
        this.manager = TachoManager.getManager(context);
        
        // Decoded once and reused on every draw; only the rotated copies are made per draw.
        markerBearing = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
        
        markerDimH = markerBearing.getHeight() / 2;
        markerDimW = markerBearing.getWidth() / 2;

        // Hintergrund zeichnen
        paintBackground = new Paint();
        paintBackground.setColor(Color.BLACK);

        paintLine = new Paint();
        paintLine.setColor(Color.DKGRAY);
        paintLine.setStrokeWidth(5);
        paintLine.setStyle(Style.STROKE);
        
        // Status-Schriftart setzen
        paintSpeed = new Paint();
        paintSpeed.setColor(Color.WHITE);
        paintSpeed.setTextSize(manager.getMapSpeedoSize());
        
        paintCyclometer = new Paint();
        paintCyclometer.setColor(Color.WHITE);
        // The cyclometer text is two thirds of the speed text size, so 60 gives 40.
        paintCyclometer.setTextSize(manager.getMapSpeedoSize() * 2 / 3);
        
        // Digitale Schriftart setzen
		if (manager.getBooleanProperty(TachoManager.KEY_USEDIGITALFONT)) {
			// Loaded from the app assets only when the digital font preference is on, and then
			// shared by both readouts.
			Typeface fontDigital = Typeface.createFromAsset(context.getAssets(),
					"xdroid.ttf");
			paintSpeed.setTypeface(fontDigital);
			paintCyclometer.setTypeface(fontDigital);
		}
    }

    /**
     * Setzt die GPS-Geschwindigkeit aktuell.
     * 
     * @param speed
     *            Die bereits formatierte Geschwindigkeit.
     */
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * Setzt die aktuelle Einheit.
     * 
     * @param unit
     *            Die aktuelle Einheit.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }
    
    public void setCyclometer(float cyclometer) {
		this.cyclometer = cyclometer;
	}
    
    /**
     * Setzt die aktuelle Cyclometer-Einheit.
     * 
     * @param unit2
     *            Die aktuelle Cyclometer-Einheit.
     */
	public void setUnit2(String unit2) {
		this.unit2 = unit2;
	}
	
	public void setSafetyCams(ArrayList<PoiData> scs) {
		this.scs = scs;
	}

	/**
	 * Aktiviert / Deaktiviert das automatische Zentrieren; nur bei aktivem
	 * Zentrieren wird der Richtungspfeil gezeichnet
	 * @param autocenter Automatisches Zentrieren
	 */
	public void setAutocenter(boolean autocenter) {
		this.autocenter = autocenter;
	}

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection,
            byte drawZoomLevel) {
        // Fresh white stroke paint passed to drawBitmap for the arrow and the camera icons.
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setARGB(255, 255, 255, 255);
        p.setStyle(Paint.Style.STROKE);
        
        if(geoPoint!=null) {
        	Point screenCoords = new Point();
        	projection.toPixels(geoPoint, screenCoords);
	        try {
	            // The arrow is drawn only with a known bearing and while centering is active. The
	            // rotated copy is recycled right after drawing, and any failure is printed so the
	            // readouts still draw.
	            if (bearing != NO_BEARING && autocenter) {
	            	Bitmap rotatedMarker = Tools.rotateDrawable(markerBearing, bearing);
	                canvas.drawBitmap(rotatedMarker, screenCoords.x-markerDimW, screenCoords.y-markerDimH, p);
	                rotatedMarker.recycle();
	            }
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
        }
        
        if(scs!=null){
        	for(PoiData poi: scs) {
                GeoPoint geoPoint = new GeoPoint(poi.getLatitude(), poi.getLongitude());
                Point screenCoords = new Point();
                projection.toPixels(geoPoint, screenCoords);
                try {
                	// Each camera icon is decoded, centred on its point and recycled again on
                	// every redraw.
                	Bitmap icon = BitmapFactory.decodeResource(context.getResources(), poi.getIcon(context));
                	canvas.drawBitmap(icon, screenCoords.x-icon.getWidth()/2, screenCoords.y-icon.getHeight()/2, p);
                	icon.recycle();
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
        	}
        }

        // Hintergrund der Geschwindigkeit
        String sdp = speed + " " + this.unit;
        paintSpeed.getTextBounds(sdp, 0, sdp.length(), bounds);
        // The speed box hugs the top-right corner: a view width of 480 and text of 100 x 40 give
        // startx 360 and baseline 50, so the box spans x 340 to 480 and y 0 to 70.
        int startx = internalMapView.getWidth()
                - (bounds.right - bounds.left + 20);
        int starty = bounds.bottom - bounds.top + 10;
        // The same rectangle is filled black first, then the dark grey 5 px border is drawn over
        // it.
        canvas.drawRect(startx - 20, 0, this.internalMapView.getWidth(),
                starty + 20, paintBackground);
        canvas.drawRect(startx - 20, 0, this.internalMapView.getWidth(),
                starty + 20, paintLine);
        canvas.drawText(sdp, startx, starty, paintSpeed);
        
        // Hintergrund des Cyclometers
        manager.numberFormat.setMaximumFractionDigits(3);
        // Forces exactly three decimals on the manager's shared numberFormat, so other users of
        // that format keep this setting afterwards unless they set their own.
        manager.numberFormat.setMinimumFractionDigits(3);
        String formatCyclo = manager.numberFormat.format(cyclometer);
        String cdp = formatCyclo + " " + this.unit2;
        paintCyclometer.getTextBounds(cdp, 0, cdp.length(), bounds);
        startx = internalMapView.getWidth()
                - (bounds.right - bounds.left + 20);
        // The cyclometer baseline sits 20 px above the bottom, and the box reaches up one text
        // height plus 40 px; a text height of 26 on an 800 px view gives baseline 780 and box top
        // 734.
        starty = internalMapView.getHeight() - 20;
        canvas.drawRect(startx - 20, internalMapView.getHeight() - (bounds.bottom - bounds.top) - 40, this.internalMapView.getWidth(),
                internalMapView.getHeight(), paintBackground);
        canvas.drawRect(startx - 20, internalMapView.getHeight() - (bounds.bottom - bounds.top) - 40, this.internalMapView.getWidth(),
                internalMapView.getHeight(), paintLine);
        canvas.drawText(cdp, startx, starty, paintCyclometer);
    }
    
    /**
     * Recycles the arrow bitmap, after which the overlay must not be drawn; SpeedoMapActivity
     * drops its reference right after calling this.
     */
    public void releaseRessources(){
    	markerBearing.recycle();
    }

    /**
     * Management-Klasse
     */
    protected TachoManager manager;
    
}
