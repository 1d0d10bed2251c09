// Stand-in for Google Maps v1's MapView: no tiles; a view that draws its overlays over a flat projection.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public int getMaxZoomLevel() {
		return 21;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Only the shadow=false pass runs here; Maps v1 first draws every overlay with
		// shadow=true.
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}
}
