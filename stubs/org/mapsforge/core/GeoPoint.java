// Stand-in for mapsforge 0.3's GeoPoint: a position in degrees.
package org.mapsforge.core;

public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
