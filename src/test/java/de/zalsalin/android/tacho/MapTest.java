/*
 * Exercises the three map activities by drawing their map views onto a canvas and reading back
 * what was drawn. Fixes sit near a fixed Berlin point, with longitude steps converted to metres by
 * the cosine of its latitude. The camera test loads stub content and waits for the camera table to
 * fill before opening the screens. The OSM test measures how far the accuracy circle moves from
 * the map's centre to check zoom and centring.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.SpeedoMapActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/** The map screens: MapTachoActivity (speed, trip, cameras), MapActivity (own position), SpeedoMapActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapTest {
	/**
	 * At latitude 52.5163 a degree of longitude is 111320 * cos(52.5163°), about 67740 m, so
	 * dividing metres by it gives degrees east.
	 */
	private static final double LAT = 52.5163, LON = 13.3777, M_PER_DEG_LON = 111320 * Math.cos(Math.toRadians(LAT));

	/** Camera warnings on (Germany): the map button opens the map; 72 km/h up to 60 m before a 50 km/h camera. */
	@Test
	public void mapShowsSpeedTripAndCameras() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		// Written before the Device is built, so the app reads camera warnings on and region 1
		// when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("de.zalsalin.android.tacho_preferences", 0).edit()
				.putBoolean(TachoManager.KEY_USESCWARNING, true).putInt(TachoManager.KEY_SCREGION, 1).commit();
		Device device = new Device();
		// Polls at most 200 times 100 ms, about 20 s, until at least three cameras are in the
		// database.
		for (int n = 0; n < 200 && cameras(device) < 3; n++)
			Thread.sleep(100);
		AndroidTacho main = device.open(AndroidTacho.class);
		main.findViewById(R.id.bu_main_map).performClick();
		MapTachoActivity map = device.next(main);
		for (int n = 0; n <= 32; n++)
			device.fix(LAT, LON - (700 - n * 20) / M_PER_DEG_LON, 20);
		MapView view = mapView(map);
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The description must name both drawables among everything the overlays drew.
		assertTrue(drawn, drawn.contains("drawable/g50") && drawn.contains("drawable/ampel"));
		assertEquals("72.0 km/h", shadowOf(canvas).getDrawnTextEvent(0).text);
		// The second text drawn is the trip over the 32 steps of about 20 m, as the app measures
		// them.
		assertEquals("0.641 km", shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	/** The own-position map (opened directly: nothing in the app starts it) centres on each fix. */
	@Test
	public void ownPositionMapFollowsTheFix() {
		Device device = new Device();
		MapView view = mapView(device.open(MapActivity.class));
		device.fix(LAT, LON, 0);
		device.fix(LAT + 0.01, LON + 0.02, 0);
		// GeoPoint takes micro-degrees, hence the factor 1E6 and the cast.
		Point p = view.getProjection().toPixels(new GeoPoint((int) ((LAT + 0.01) * 1E6), (int) ((LON + 0.02) * 1E6)), null);
		// After the second fix its point projects onto the exact middle of the view.
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), p);
	}

	/**
	 * OSM on: the accuracy circle sits on the fix; centring off keeps the centre, so 0.01 degrees east
	 * is 116 px at 18 km/h (zoom 12 + 2) and 29 px at 90 km/h (zoom 12); centring on follows again.
	 */
	@Test
	public void speedoMapZoomsCentresAndShowsTheAccuracy() throws Exception {
		Device device = new Device();
		TachoManager manager = TachoManager.getManager(device.app);
		manager.setBooleanProperty(TachoManager.KEY_USEOSM, true);
		manager.setBooleanProperty(TachoManager.KEY_INTERNALMAP, false);
		manager.setMapFile(new File("stubs/content/berlin.map"));
		AndroidTacho main = device.open(AndroidTacho.class);
		main.findViewById(R.id.bu_main_map).performClick();
		SpeedoMapActivity map = device.next(main);
		// The centre button toggles following the fix. Its first click, after the first fix, turns
		// following off.
		View view = map.findViewById(R.id.osmtacho_mapView), center = map.findViewById(R.id.osmtacho_bu_center);
		device.fix(LAT, LON, 5);
		center.performClick();
		device.fix(LAT, LON + 0.01, 5);
		// At 5 m/s (18 km/h) the map stays at zoom 14, where 0.01 degrees east is 116 px.
		assertEquals(116, circleX(view));
		device.fix(LAT, LON + 0.01, 25);
		// At 25 m/s (90 km/h) the map drops to zoom 12. Two levels less is a quarter of the scale:
		// 116 / 4 = 29 px.
		assertEquals(29, circleX(view));
		center.performClick();
		// Following is back on, so the map re-centres on the new fix and the circle sits at the
		// middle.
		device.fix(LAT, LON + 0.02, 25);
		assertEquals(0, circleX(view));
	}

	private static long cameras(Device device) {
		// try-with-resources closes the DbManager after the count.
		try (DbManager db = new DbManager(device.app)) {
			return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DbManager.SQLTABLE_SAFETYCAMS);
		}
	}

	private static MapView mapView(Activity map) {
		// Takes the layout's first child as the map view.
		return (MapView) ((ViewGroup) map.findViewById(R.id.map_layout)).getChildAt(0);
	}

	/** The accuracy circle (drawn first) on the fix's latitude: its x from the map's middle. */
	private static int circleX(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		assertEquals(4, shadowOf(canvas).getCirclePaintHistoryCount()); // circle and dot, each filled and outlined
		// Circle 0 is the accuracy circle, drawn before the position dot.
		ShadowCanvas.CirclePaintHistoryEvent c = shadowOf(canvas).getDrawnCircle(0);
		// The fix's latitude never changes in this test, so the circle stays on the vertical
		// middle.
		assertEquals(view.getHeight() / 2, c.centerY, 0);
		return (int) c.centerX - view.getWidth() / 2;
	}
}
