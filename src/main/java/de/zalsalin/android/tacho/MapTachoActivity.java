/*
 * Live map for driving. It keeps the screen on, shows the device's position and compass through a
 * MyLocationOverlay, and pans to the first fix. Once the service is connected, a MapTachoOverlay
 * showing speed and trip distance is added. Each location refresh re-centres the map, pushes fresh
 * values into that overlay and, when speed camera warnings are on, the nearby cameras. Location
 * and compass updates run only between onResume and onPause.
 */
package de.zalsalin.android.tacho;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.zalsalin.android.tacho.data.TachoManager;

public class MapTachoActivity extends TachoMapActivity {

	private MapView mapView;
	private MyLocationOverlay layer;
	private MapTachoOverlay dataLayer;
	private MapController mapController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		setContentView(R.layout.map);
    	mapView = new MapView(this, manager.getMapApiKey());
    	mapController = mapView.getController();
    	mapController.setZoom(mapView.getMaxZoomLevel()-4);
    	mapView.setClickable(true);
    	mapView.setBuiltInZoomControls(true);
    	if (manager.getBooleanProperty(TachoManager.KEY_SATVIEW)) {
    		mapView.setSatellite(true);
    	} else {
    		mapView.setSatellite(false);
    	}
    	
    	layer = new MyLocationOverlay(this, mapView);
    	// The runnable moves the map to the position as soon as the first fix arrives, before any
    	// refreshLocation call.
    	layer.runOnFirstFix(onFixRunner);
    	mapView.getOverlays().add(layer);
    	
    	LinearLayout layout = (LinearLayout) findViewById(R.id.map_layout);
    	layout.addView(mapView);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause, so location and compass updates stop while the
		// activity is in the background.
		layer.enableMyLocation();
		layer.enableCompass();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		layer.disableMyLocation();
		layer.disableCompass();
	}
	
	public void serviceConnected() {
		try {
			// The overlay is seeded with current speed, distance and units at once, so it has
			// values before the first location refresh.
			dataLayer = new MapTachoOverlay(this);
			dataLayer.setSpeed(tachoService.getSpeedString(manager.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
			dataLayer.setUnit(manager.str_unit);
			dataLayer.setCyclometer(tachoService.getMainCyclometer());
			dataLayer.setUnit2(manager.str_unit2);
	    	mapView.getOverlays().add(dataLayer);
	    	mapView.postInvalidate();
	    	
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
	}
	
	public void refreshLocation() {
		// Unlike refreshSatStatus, this method uses dataLayer and tachoService without a null
		// check, so serviceConnected must have run before the first location refresh.
		if (layer.isMyLocationEnabled()) {
			GeoPoint gp = layer.getMyLocation();
			if (gp!=null && mapController!=null) {
				mapController.animateTo(gp);
			}			
		}

		dataLayer.setSpeed(tachoService.getSpeedString(manager.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
		dataLayer.setUnit(manager.str_unit);
		dataLayer.setCyclometer(tachoService.getMainCyclometer());
		dataLayer.setUnit2(manager.str_unit2);
		
		setLocation(tachoService.getLocation());

		mapView.postInvalidate();
	}
	
	public void setLocation(Location location) {
		// Camera positions are fetched only when the warning setting is on; otherwise the overlay
		// keeps whatever list it last received.
		if (manager.isUseScWarning()) {
			dataLayer.setSafetyCams(tachoService.getNearSpeedCams());
		}
	}

	public void refreshSatStatus() {
		// Satellite status can change before the service connection has created the overlay, hence
		// the null check.
		if (dataLayer!=null) {
			dataLayer.setSpeed(tachoService.getSpeedString(manager.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL)));
			mapView.postInvalidate();	
		}
	}
	
	/**
	 * Shares its centring logic with refreshLocation, but MyLocationOverlay runs it once when the
	 * first fix arrives.
	 */
	private Runnable onFixRunner = new Runnable() {
		@Override
		public void run() {
			GeoPoint gp = layer.getMyLocation();
			
			if (gp!=null && mapController!=null) {
				mapController.animateTo(gp);
			}
		}
    };

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void ttsStatusChanged() {
	}

}
