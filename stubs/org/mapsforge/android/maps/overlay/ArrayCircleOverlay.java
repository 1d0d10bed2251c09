// Stand-in for mapsforge 0.3's ArrayCircleOverlay: draws its circles, with the default paints where a circle has none.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public class ArrayCircleOverlay extends Overlay {
	private final Paint fill;
	private final Paint outline;
	private final List<OverlayCircle> circles = new ArrayList<OverlayCircle>();

	public ArrayCircleOverlay(Paint defaultFill, Paint defaultOutline) {
		fill = defaultFill;
		outline = defaultOutline;
	}

	public void clear() {
		circles.clear();
	}

	public void addCircle(OverlayCircle circle) {
		circles.add(circle);
	}

	/**
	 * The radius in pixels is taken from a point the radius north of the centre (111320 m per
	 * degree of latitude).
	 */
	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		for (OverlayCircle c : new ArrayList<OverlayCircle>(circles)) {
			Point p = projection.toPixels(c.center, null);
			Point n = projection.toPixels(new GeoPoint(c.center.getLatitude() + c.radius / 111320.0, c.center.getLongitude()), null);
			float r = p.y - n.y;
			for (Paint paint : new Paint[] { c.fill != null ? c.fill : fill, c.outline != null ? c.outline : outline })
				if (paint != null)
					canvas.drawCircle(p.x, p.y, r, paint);
		}
	}
}
