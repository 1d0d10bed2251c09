// Stand-in for mapsforge 0.3's MapController: sets the MapView's zoom and centre.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.zoom = Math.max(0, Math.min(zoom, mapView.getMapZoomControls().getZoomLevelMax()));
		mapView.postInvalidate();
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}
}
