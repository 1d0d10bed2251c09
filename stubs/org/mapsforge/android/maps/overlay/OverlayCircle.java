// Stand-in for mapsforge 0.3's OverlayCircle: a circle of a radius in metres around a position.
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

import org.mapsforge.core.GeoPoint;

public class OverlayCircle {
	final GeoPoint center;
	final float radius;
	final Paint fill;
	final Paint outline;

	/**
	 * The title is dropped, while mapsforge keeps it for getTitle.
	 */
	public OverlayCircle(GeoPoint center, float radius, Paint fill, Paint outline, String title) {
		this.center = center;
		this.radius = radius;
		this.fill = fill;
		this.outline = outline;
	}
}
