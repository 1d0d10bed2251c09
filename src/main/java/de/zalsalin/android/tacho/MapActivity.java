/*
 * Map screen that follows the user's position. onCreate builds a MapView in code with the API key
 * from the manager, adds a MyLocationOverlay and centres the map once on the first fix. Location
 * and compass updates run only between onResume and onPause. refreshLocation, called from the base
 * class, re-centres the map on each update while location tracking is on.
 */
package de.zalsalin.android.tacho;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class MapActivity extends TachoMapActivity {

	private MapView mapView;
	private MapController mapController;
	private MyLocationOverlay layer;
	/**
	 * Run once by the overlay on its first position fix; the null check covers a fix that gives no
	 * point.
	 */
	private Runnable onFixRunner = new Runnable() {
		public void run() {
			GeoPoint gp = layer.getMyLocation();
			if (gp != null) {
				mapController.animateTo(gp);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map);

		// The MapView is created in code rather than in the layout because it needs the key from
		// the manager, and it is added to the map layout below.
		mapView = new MapView(this, manager.getMapApiKey());
		mapController = mapView.getController();
		// Starts four levels below the map's maximum zoom, e.g. maximum 21 gives zoom 17.
		mapController.setZoom(mapView.getMaxZoomLevel() - 4);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		// layer
		layer = new MyLocationOverlay(this, mapView);
		layer.runOnFirstFix(onFixRunner);
		mapView.getOverlays().add(layer);

		LinearLayout layout = (LinearLayout) findViewById(R.id.map_layout);
		layout.addView(mapView);
	}

	protected void onResume() {
		super.onResume();
		// Updates start here and stop in onPause, so the overlay does not keep running while the
		// screen is hidden.
		layer.enableMyLocation();
		layer.enableCompass();
	}

	protected void onPause() {
		super.onPause();
		layer.disableMyLocation();
		layer.disableCompass();
	}

	/**
	 * Reports to the map framework that this screen shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void serviceConnected() {
		// do nothing
	}

	public void refreshLocation() {
		// Moves the map only while tracking is enabled, so updates that arrive after onPause leave
		// the view where it is.
		if (layer.isMyLocationEnabled()) {
			GeoPoint gp = layer.getMyLocation();
			if (gp != null) {
				mapController.animateTo(gp);
			}
		}
	}

	public void refreshSatStatus() {
		// do nothing
	}

	public void ttsStatusChanged() {
		// Do nothing
	}
}
