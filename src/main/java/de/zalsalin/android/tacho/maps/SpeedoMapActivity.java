/*
 * Shows a live map that follows the GPS position, with the speed and cyclometer overlay drawn on
 * top. onCreate sets up paints and views once. onResume rebuilds both overlays and reads the
 * centering preference, and onPause releases the data overlay's bitmap and drops both overlays,
 * which is why later callbacks null-check them. serviceConnected loads the map file and fixes the
 * base zoom. After that, refreshLocation adjusts the zoom by speed on each position change,
 * recentres the map and pushes the service's current values into the overlays. manager and
 * tachoService come from the MapActivity superclass.
 */
package de.zalsalin.android.tacho.maps;

import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.TachoManager;

import java.io.File;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayCircleOverlay;
import org.mapsforge.android.maps.overlay.OverlayCircle;
import org.mapsforge.core.GeoPoint;

/**
 * Zeigt die Karte an
 */
public class SpeedoMapActivity extends MapActivity {

	/**
	 * Das aktuelle MapView Objekt
	 */
	private MapView mapView;
	/**
	 * Das aktuelle Map Controller Objekt
	 */
	private MapController mapController;

	/**
	 * Das aktuelle Dial Overlay
	 */
	private SpeedoMapOverlay dataOverlay;

	/**
	 * Das aktuelle Location (GPS-Accuracy) Overlay
	 */
	private ArrayCircleOverlay locationOverlay;

	/**
	 * Blauer Punkt der aktuellen Position
	 */
	private Paint paintPoint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Hintergrund des Genauigkeitskreises
	 */
	private Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Raender des Genauigkeitskreises
	 */
	private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Aktiviert / Deaktiviert das automatische Zentrieren
	 */
	private boolean autocenter = true;

	/**
	 * Standard-Zoom-Level
	 */
	private int standardZoom;

	/**
	 * Actuelles Zoom-Level
	 */
	private int actualZoom;

	/**
	 * Button zum Auswaehlen des Zentriermodus
	 */
	private ImageButton bu_center;

	/**
	 * Geschwindigkeitswert, bei dem das Standard-Zoom-Level verwendet wird
	 */
	private static final float NO_SPEED_FOR_ZOOM = -1;

    /**
     * Initalisierung der Activity
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from turning off while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Init paints
        paintPoint.setColor(Color.BLUE);
        // The accuracy circle uses a translucent blue fill (alpha 64) with a more opaque 3 px blue
        // outline (alpha 128).
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.BLUE);
        paintFill.setAlpha(64);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.BLUE);
        paintStroke.setAlpha(128);
        paintStroke.setStrokeWidth(3);

        // Layout setzen
        setContentView(R.layout.osmtacho);
        mapView = (MapView) findViewById(R.id.osmtacho_mapView);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(false);
        
        // Button auf Standard zurueckstellen
        bu_center = (ImageButton) findViewById(R.id.osmtacho_bu_center);
        // Makes the centre button's background partly transparent so the map shows through it.
        bu_center.getBackground().setAlpha(111);

    }
    
    @Override
	protected void onResume() {
    	// Overlays are recreated on every resume because onPause recycles the data overlay's
    	// marker bitmap; clearing first prevents duplicates left from an earlier resume.
    	mapView.getOverlays().clear();
    	
        dataOverlay = new SpeedoMapOverlay(getApplicationContext());
        locationOverlay = new ArrayCircleOverlay(null, null);
        mapView.getOverlays().add(dataOverlay);
        mapView.getOverlays().add(locationOverlay);
        mapView.setTextScale(manager.getMapFontSize());
        
        // Zentrier-Optionen checken
        autocenter = manager.getBooleanProperty(TachoManager.KEY_CENTERMAP);
		// The button icon mirrors the stored centering preference: pin when on, pin_inv when off.
		if (autocenter) {
			bu_center.setImageResource(R.drawable.pin);
		} else {
			bu_center.setImageResource(R.drawable.pin_inv);
		}    	
		
		super.onResume();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
	    // Recycling the marker bitmap is only valid because the overlay is discarded right
	    // afterwards; onResume builds a fresh one.
	    if (dataOverlay != null) {
	    	dataOverlay.releaseRessources();
	    	dataOverlay = null;
	    }
	    if (locationOverlay != null) {
	    	locationOverlay = null;
	    }
	}

	/**
	 * Registriert, wenn die Activity zu den Service verbunden ist
	 */
	public void serviceConnected() {
		// If loading the map or controller fails, the error is logged and shown as a toast;
		// mapController may then stay null, which setZoomLevel and refreshLocation check for.
		try {
			// Map setzen
			File mapFile = tachoService.getActualMapFile();
			mapView.setMapFile(mapFile);
			mapController = mapView.getController();

			// Level-Bereich setzen
			standardZoom = mapView.getMapZoomControls().getZoomLevelMax() - 6;
			// The base zoom is six below the map's maximum, so a maximum of 18 gives 12; passing
			// NO_SPEED_FOR_ZOOM applies it directly.
			this.setZoomLevel(NO_SPEED_FOR_ZOOM);

		} catch (Exception ex) {
			try {
				Log.e("AndroidTacho", ex.getMessage(), ex);
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception ex2) {
				Log.e("AndroidTacho", ex2.getMessage(), ex2);
				// If even the toast fails, overlay configuration is skipped.
				return;
			}
		}

		// Seeds the overlay with current values so text appears before the first location update;
		// dataOverlay is used without a null check, so any failure here is only logged.
		try {
			// Overlay konfigurieren
			dataOverlay.setSpeed(tachoService.getSpeedString(manager
					.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
			dataOverlay.setUnit(manager.str_unit);
			dataOverlay.setCyclometer(tachoService.getMainCyclometer());
			dataOverlay.setUnit2(manager.str_unit2);

			mapView.postInvalidate();
		} catch (Exception ex) {
			Log.e("AndroidTacho", ex.getMessage(), ex);
		}

	}

	/**
	 * Setzt das Zoom-Level zur Geschwindigkeit
	 * 
	 * @param speed
	 *            Die aktuelle Geschwindigkeit
	 */
	private void setZoomLevel(float speed) {
		// Ermitteln des Zoomlevels
		int setLevel = standardZoom;
		// A negative speed keeps the standard level. Otherwise, with auto zoom on, speeds below 30
		// use +2, below 70 use +1, and 70 or more stay standard; standard 12 at speed 45 gives 13.
		if (!(speed < 0)) {
			if (manager.getBooleanProperty(TachoManager.KEY_AUTOMAPZOOM)) {
				if (speed < 30)
					setLevel = standardZoom + 2;
				else if (speed < 70)
					setLevel = standardZoom + 1;
			}
		}

		// Pruefen, ob Veraenderung vorliegt
		if (setLevel != actualZoom && mapController != null) {
			// setZoom runs only when the level changes; actualZoom starts at 0, so the first call
			// with a non-zero level always applies it.
			mapController.setZoom(setLevel);
			actualZoom = setLevel;
		}

	}

	/**
	 * Bearbeitet die Aenderung der aktuellen GPS-Position und passt die
	 * Ansichten entsprechend an
	 */
	public void refreshLocation() {
		// The service's current speed drives the zoom step on every position update.
		float speed = tachoService.getSpeed();
		setZoomLevel(speed);

		Location location = tachoService.getLocation();
		GeoPoint gp = new GeoPoint(location.getLatitude(), location
				.getLongitude());

		if (autocenter && mapController != null) {
			mapController.setCenter(gp);
		}

		// The overlay is only fed once serviceConnected has set mapController; the autocenter flag
		// passed in decides whether the overlay draws the bearing arrow.
		if (dataOverlay != null && mapController != null) {
			dataOverlay.setGeoPoint(gp);
			dataOverlay.setSpeed(tachoService.getSpeedString(manager
					.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
			dataOverlay.setUnit(manager.str_unit);
			dataOverlay.setCyclometer(tachoService.getMainCyclometer());
			dataOverlay.setUnit2(manager.str_unit2);
			dataOverlay.setAutocenter(autocenter);
			
	        // Without a current bearing, the sentinel NO_BEARING tells the overlay to hide the
	        // arrow.
	        if(tachoService.isBearingActual()) {
            	dataOverlay.setBearing(tachoService.getBearing());
            } else {
            	dataOverlay.setBearing(SpeedoMapOverlay.NO_BEARING);
            }
	        
	        // When speed camera warnings are off, the overlay's camera list is not touched here.
	        if(manager.isUseScWarning()) {
	        	dataOverlay.setSafetyCams(tachoService.getNearSpeedCams());
	        }
		}

		if (locationOverlay != null) {
			// The accuracy layer is rebuilt on each update: a circle with the location's accuracy
			// as its radius, then a radius-2 dot added second.
			locationOverlay.clear();

			OverlayCircle circ = new OverlayCircle(gp, location.getAccuracy(),
					paintFill, paintStroke, null);
			OverlayCircle point = new OverlayCircle(gp, 2, paintPoint,
					paintPoint, null);

			locationOverlay.addCircle(circ);
			locationOverlay.addCircle(point);
		}

	}

	/**
	 * Behandelt die Auswahl des Zentriermodus
	 * 
	 * @param v
	 *            Platzhalter. Nicht verwendet
	 */
	public void centerStateChanged(View v) {
		// Toggles only this activity's flag and icon, not the stored preference, so onResume
		// restores the saved setting; the overlay learns the new value on the next
		// refreshLocation.
		autocenter = !autocenter;

		if (autocenter) {
			bu_center.setImageResource(R.drawable.pin);
		} else {
			bu_center.setImageResource(R.drawable.pin_inv);
		}
	}

	@Override
	public void refreshSatStatus() {
		if (dataOverlay != null) {
			// A satellite status change only refreshes the speed text, followed by a repaint.
			dataOverlay.setSpeed(tachoService
					.getSpeedString(manager
							.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
			mapView.postInvalidate();
		}
	}

	@Override
	public void ttsStatusChanged() {
	}
}
