// Stand-in for mapsforge 0.3's MapView: no map rendering; a view that draws its overlays over a flat projection.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 10;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final MapZoomControls zoomControls = new MapZoomControls();
	private final Projection projection = new Projection(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored here, while mapsforge shows its zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * The file is not read: this stand-in draws no map.
	 */
	public void setMapFile(File mapFile) {
	}

	/**
	 * Ignored here, while mapsforge scales the map's label text by this factor.
	 */
	public void setTextScale(float scale) {
	}

	public MapController getController() {
		return controller;
	}

	public MapZoomControls getMapZoomControls() {
		return zoomControls;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, projection, (byte) zoom);
	}
}
