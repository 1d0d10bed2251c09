// Stand-in for Google Maps v1's MapController: sets the MapView's zoom and centre, without animation.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Maps v1's setZoom returns the clamped level, while this one returns nothing.
	 */
	public void setZoom(int zoom) {
		mapView.zoom = Math.max(1, Math.min(zoom, mapView.getMaxZoomLevel()));
		mapView.postInvalidate();
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
