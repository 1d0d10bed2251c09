// Stand-in for mapsforge 0.3's Overlay: MapView has each overlay draw itself when it draws.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;

public abstract class Overlay {
	protected MapView internalMapView;

	/**
	 * Called by MapView; the drawing origin is the view's top left corner.
	 */
	public final void draw(Canvas canvas, MapView mapView, Projection projection, byte zoomLevel) {
		internalMapView = mapView;
		// Draws on the view's canvas at once, while mapsforge overlays render on a thread of their
		// own.
		drawOverlayBitmap(canvas, new Point(), projection, zoomLevel);
	}

	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel);
}
