/*
 * Shows a recorded route on a map: onCreate reads the record id from the "_id" extra and builds a
 * clickable MapView, and once the service is connected serviceConnected loads the current map file
 * and the route from tachoService, adds a RouteMapOverlay, and zooms to the route's first point.
 * The options menu returns to the main view or to the record details for the same id.
 */
package de.zalsalin.android.tacho.maps;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.RecordDetails;
import de.zalsalin.android.tacho.data.RecordRouteData;

import java.io.File;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

public class RouteMapActivity extends MapActivity  {
	
	private MapView mapView;
	private MapController mapController;
	private RouteMapOverlay routeLayer;
	/**
	 * Remains -1 when the starting intent carries no "_id" extra.
	 */
	private long id = -1;
	private Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);


	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras(); 
        if(extras!=null && extras.containsKey("_id")) {
        	id = extras.getLong("_id");
        }
        
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(Color.BLUE);
		// Alpha 64 out of 255 makes the blue fill mostly transparent.
		paintFill.setAlpha(64);

		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setColor(resources.getColor(R.color.lila));
		paintStroke.setStrokeWidth(5);

        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setBuiltInZoomControls(true);
        setContentView (mapView);
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    }
    
    @Override
    public void serviceConnected() {
    	try {
			File map = tachoService.getActualMapFile();
			mapView.setMapFile(map);
		
			
			RecordRouteData rdata = tachoService.getRoute(id);
		
			routeLayer = new RouteMapOverlay(getApplicationContext(), rdata);
			
			// Clearing first keeps a repeated connection from stacking a second route overlay.
			mapView.getOverlays().clear();
			mapView.getOverlays().add(routeLayer);
			mapView.setTextScale(manager.getMapFontSize());
			
			mapController = mapView.getController();
			// Zoom is set 8 levels below the control's maximum; a maximum of 18 gives 10.
			mapController.setZoom(mapView.getMapZoomControls().getZoomLevelMax()-8);
			
			// A route with no points throws here, and the catch below only logs it, leaving the
			// map without a center.
			mapController.setCenter(new GeoPoint(rdata.latitudes[0], rdata.longitudes[0]));
			
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		} 	
	 }
    
    @Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Inflate the menu; this adds items to the action bar if it is present.
 		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.recordchartoptionmenue, menu);
 		return true;
 	}

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		boolean ret = true;
 		switch (item.getItemId()) {

 		case R.id.mi_mainview:
 			Intent intent = new Intent(getApplicationContext(), AndroidTacho.class);
 			startActivity(intent);
 			break;
 		case R.id.mi_recordchart_back:
 			intent = new Intent(getApplicationContext(), RecordDetails.class);
 			// Passes the same record id back so the details screen reopens that record.
 			intent.putExtra("_id", id);
 			startActivity(intent);
 			break;
 		default:
 			ret = super.onOptionsItemSelected(item);
 		}
 		return ret;
 	}
    /**
     * This screen shows a stored route, so location, satellite and speech updates are ignored.
     */
    @Override
	public void refreshLocation() {
		// Nothing to do
	}
	
	@Override
	public void refreshSatStatus(){
		// Nothing to do
	}
    
	@Override
	public void ttsStatusChanged() {
		// Nothing to do
	}
    
}
