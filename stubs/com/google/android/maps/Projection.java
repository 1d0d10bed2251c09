// Stand-in for Google Maps v1's Projection: a flat projection around the map centre at its zoom.
package com.google.android.maps;

import android.graphics.Point;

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
		// Latitude maps linearly here rather than through the Mercator projection that Maps v1
		// uses.
		double scale = (256 << mapView.zoom) / 360E6;
		out.x = mapView.getWidth() / 2 + (int) ((in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2 - (int) ((in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}
}
