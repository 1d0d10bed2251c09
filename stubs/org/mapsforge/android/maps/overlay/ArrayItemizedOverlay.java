// Stand-in for mapsforge 0.3's ArrayItemizedOverlay: draws the marker with its bottom centre on each item.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;

public class ArrayItemizedOverlay extends Overlay {
	private final Drawable marker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	/**
	 * alignMarker is ignored, and the bottom centre always sits on the item, as in mapsforge only
	 * when it is true.
	 */
	public ArrayItemizedOverlay(Drawable defaultMarker, boolean alignMarker) {
		marker = defaultMarker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		int w = marker.getIntrinsicWidth() / 2;
		for (OverlayItem item : items) {
			Point p = projection.toPixels(item.point, null);
			marker.setBounds(p.x - w, p.y - marker.getIntrinsicHeight(), p.x + w, p.y);
			marker.draw(canvas);
		}
	}
}
