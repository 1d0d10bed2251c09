// Stand-in for mapsforge 0.3's OverlayItem: a marker position (title and snippet are not shown).
package org.mapsforge.android.maps.overlay;

import org.mapsforge.core.GeoPoint;

public class OverlayItem {
	final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}
}
