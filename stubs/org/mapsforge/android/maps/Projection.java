// Stand-in for mapsforge 0.3's Projection: a flat projection around the map centre at its zoom.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 256 pixels span the world at zoom 0, doubling with each level.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		// Latitude maps linearly here rather than through mapsforge's Mercator projection.
		double scale = (256 << mapView.zoom) / 360.0;
		out.x = mapView.getWidth() / 2 + (int) ((in.getLongitude() - mapView.center.getLongitude()) * scale);
		out.y = mapView.getHeight() / 2 - (int) ((in.getLatitude() - mapView.center.getLatitude()) * scale);
		return out;
	}
}
