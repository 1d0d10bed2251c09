/*
 * Shows one saved location on a map. onCreate reads the location id from the "_id" extra and
 * creates the map view. Once the base class reports the service connection, serviceConnected loads
 * the service's current map file, sets the zoom, and centres a pin labelled with the location's
 * description. The refresh callbacks do nothing, so location and GPS updates never move the map.
 */
package de.zalsalin.android.tacho.maps;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.LocationListActivity;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.MyLocation;

import java.io.File;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class LocationMapActivity extends MapActivity {
	
	private MapView mapView;
	private MapController mapController;
	/**
	 * Stays -1 when the intent carries no "_id" extra.
	 */
	private long id = -1;
	private ArrayItemizedOverlay overlay;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("_id")){
			id = extras.getLong("_id");
		}
		
		// Keeps the display on for as long as this activity is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mapView = new MapView(this);
		mapView.setClickable(true);
		// On-screen zoom buttons are hidden; the starting zoom is set in code once the map file is
		// loaded.
		mapView.setBuiltInZoomControls(false);
		setContentView(mapView);
	}

	public void refreshLocation(){
	}

	public void refreshSatStatus(){
	}
	
	public void ttsStatusChanged(){
	}
	
	@Override
	public void serviceConnected(){
		// If this block fails and the toast succeeds, execution still continues into the pin
		// block, whose own catch logs whatever follows. Only a failure while reporting the error
		// returns early.
		try {
			File file = this.tachoService.getActualMapFile();
			mapView.setMapFile(file);
			mapController = mapView.getController();
			// Opens seven levels out from the deepest zoom, e.g. a maximum of 18 gives 11.
			mapController.setZoom(mapView.getMapZoomControls().getZoomLevelMax() - 7);
		} catch (Exception e) {
			try {
				Log.e("AndroidTacho", e.getMessage(), e);
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e2) {
				Log.e("AndroidTacho", e2.getMessage(), e2);
				return;
			}
		}
		
		try {
			MyLocation loc = tachoService.getSavedLocation(id);
			GeoPoint geoPoint = new GeoPoint(loc.latitude, loc.longitude);
			mapController.setCenter(geoPoint);
			// The base class rebinds on every resume, so this method can run repeatedly; clearing
			// first keeps pins from piling up.
			mapView.getOverlays().clear();
			overlay = new ArrayItemizedOverlay(getResources().getDrawable(R.drawable.locpin), true); 
			OverlayItem locItem = new OverlayItem(geoPoint, loc.description, null);
			overlay.addItem(locItem);
			mapView.getOverlays().add(overlay);
			mapView.postInvalidate();
			
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		
	}
	
	/**
	 * Reuses the record chart menu, whose back item leads to the location list instead of a chart
	 * list.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recordchartoptionmenue, menu);
		return true;
	}

	/**
	 * Handles the main-view and back items here; any other item falls through to MapActivity's
	 * handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.mi_mainview:
				Intent i = new Intent(this, AndroidTacho.class);
				startActivity(i);
				break;
			case R.id.mi_recordchart_back:
				i = new Intent(this, LocationListActivity.class);
				startActivity(i);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
