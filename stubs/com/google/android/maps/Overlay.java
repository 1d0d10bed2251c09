// Stand-in for Google Maps v1's Overlay: MapView calls draw for each overlay when it draws.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
