/*
 * Shows one recorded route on a map. onCreate reads the route id from the launching intent's "_id"
 * extra, builds a MapView with the manager's API key and satellite setting, and adds it to the
 * layout. When the service connection reports back through serviceConnected, the route is fetched
 * by that id, wrapped in a MapRouteOverlay, and the map is centred on the route's first point. The
 * options menu goes back to the record details for the same id or to the main screen.
 */
package de.zalsalin.android.tacho;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.zalsalin.android.tacho.data.RecordRouteData;
import de.zalsalin.android.tacho.data.TachoManager;

public class MapRouteActivity extends TachoMapActivity{

	/**
	 * Stays -1 when the intent carries no "_id" extra, and that -1 is then what serviceConnected
	 * passes to getRoute.
	 */
	private long id = -1;
	private MapView mapView;
	private MapController mapController;
	private MapRouteOverlay routeLayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		if (extras!=null && extras.containsKey("_id")) {
			id = extras.getLong("_id");
		}

		
		setContentView(R.layout.map);
    	mapView = new MapView(this, manager.getMapApiKey());
    	mapController = mapView.getController();
    	// Zoom sits four levels below the view's maximum, so with a maximum of 21 the map opens at
    	// 17.
    	mapController.setZoom(mapView.getMaxZoomLevel()-4);
    	mapView.setClickable(true);
    	mapView.setBuiltInZoomControls(true);
    	if (manager.getBooleanProperty(TachoManager.KEY_SATVIEW)) {
    		mapView.setSatellite(true);
    	} else {
    		mapView.setSatellite(false);
    	}

    	LinearLayout layout = (LinearLayout) findViewById(R.id.map_layout);
    	layout.addView(mapView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void serviceConnected() {
		// Any exception is only logged; an empty route still gets its overlay added, then throws
		// on latitudes[0] and leaves the map uncentred.
		try {
	    	RecordRouteData rrd = tachoService.getRoute(id);
	    	
	    	routeLayer = new MapRouteOverlay(this, rrd);
	    	mapView.getOverlays().add(routeLayer);
	
	    	mapView.postInvalidate();
	    	// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated: 48.5
	    	// becomes 48500000. The map centres on the first recorded point.
	    	mapController.setCenter(new GeoPoint((int)(rrd.latitudes[0] * 1E6), (int)(rrd.longitudes[0] * 1E6)));
			
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recordchartoptionmenue, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case R.id.mi_recordchart_back:
			Intent i = new Intent(this, RecordDetails.class);
			// Passing the same id lets RecordDetails reopen the record this map was opened for.
			i.putExtra("_id",id);
			this.startActivity(i);
			break;
			
		case R.id.mi_mainview:
			i = new Intent(this, AndroidTacho.class);
			this.startActivity(i);					
			break;
	
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	

	/**
	 * Left empty because this screen shows a stored route and does not follow live position or
	 * satellite changes.
	 */
	@Override
	public void refreshLocation() {
	}

	@Override
	public void refreshSatStatus() {
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void ttsStatusChanged() {
	}

}
