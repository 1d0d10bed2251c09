package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 10's Google map screens: MapTachoActivity (speed, trip, cameras) and MapActivity (own position). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MapTest {
	private static final double LAT = 52.5163, LON = 13.3777, M_PER_DEG_LON = 111320 * Math.cos(Math.toRadians(LAT));

	/** Camera warnings on (Germany): the map button opens the map; 72 km/h up to 60 m before a 50 km/h camera. */
	@Test
	public void mapShowsSpeedTripAndCameras() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		RuntimeEnvironment.getApplication().getSharedPreferences("de.zalsalin.android.tacho_preferences", 0).edit()
				.putBoolean(TachoManager.KEY_USESCWARNING, true).putInt(TachoManager.KEY_SCREGION, 1).commit();
		Device device = new Device();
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
		assertTrue(drawn, drawn.contains("drawable/g50") && drawn.contains("drawable/ampel"));
		assertEquals("72.0 km/h", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("0.641 km", shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	/** The own-position map (opened directly: nothing in the app starts it) centres on each fix. */
	@Test
	public void ownPositionMapFollowsTheFix() {
		Device device = new Device();
		MapView view = mapView(device.open(MapActivity.class));
		device.fix(LAT, LON, 0);
		device.fix(LAT + 0.01, LON + 0.02, 0);
		Point p = view.getProjection().toPixels(new GeoPoint((int) ((LAT + 0.01) * 1E6), (int) ((LON + 0.02) * 1E6)), null);
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), p);
	}

	private static long cameras(Device device) {
		try (DbManager db = new DbManager(device.app)) {
			return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DbManager.SQLTABLE_SAFETYCAMS);
		}
	}

	private static MapView mapView(Activity map) {
		return (MapView) ((ViewGroup) map.findViewById(R.id.map_layout)).getChildAt(0);
	}
}
