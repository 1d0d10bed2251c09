/*
 * Tests HudActivity, the HUD screen and the compass, with click, color, drive and text helpers
 * taken from MainScreenTest. Native graphics mode lets views really draw into bitmaps, so pixels
 * can be read. HudActivity is reached through the timer controls after a timer reset. HUD is
 * opened directly and its drawn value is checked. The compass is driven by an orientation sensor
 * added to the SensorManager shadow.
 */
package de.zalsalin.android.tacho;

import static de.zalsalin.android.tacho.MainScreenTest.click;
import static de.zalsalin.android.tacho.MainScreenTest.color;
import static de.zalsalin.android.tacho.MainScreenTest.drive;
import static de.zalsalin.android.tacho.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** HudActivity, HUD and the compass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
	/**
	 * The bitmap takes the view's laid-out size, so the view must already be measured;
	 * createBitmap rejects a zero width or height.
	 */
	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Big speed and trip in the HUD colour; with KEY_ALTERNATETIMER the clock and the (stopped) timer take turns. */
	@Test
	public void hudActivity() throws Exception {
		Device device = new Device();
		TachoManager manager = TachoManager.getManager(device.app);
		// Set before the main screen opens, so the screens read it at start.
		manager.setBooleanProperty(TachoManager.KEY_ALTERNATETIMER, true);
		manager.setHudFontColor(Color.GREEN);
		AndroidTacho main = device.open(AndroidTacho.class);
		click(main, R.id.bu_main_timer);
		// The timer is reset, so its text is "00:00:00" whenever it is shown.
		click(main, R.id.controls_bu_resettimer);
		click(main, R.id.controls_bu_openhud);
		HudActivity hud = device.next(main);
		drive(device, 0, 0, 12);
		assertEquals("50", text(hud, R.id.hud_tv_speed));
		assertEquals("0.153", text(hud, R.id.hud_tv_cyclometer));
		assertEquals(Color.GREEN, color(hud, R.id.hud_tv_speed));
		Set<String> shown = new HashSet<>();
		// Over 25 steps of 100 ms the real clock moves 2.5 s while the looper runs its due tasks,
		// and the timer view's text is sampled at each step.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(100);
			Device.idle();
			shown.add(text(hud, R.id.hud_tv_timer));
		}
		// Blank samples are dropped. The reset timer must then have been seen, and at least one
		// other text, the clock, must remain.
		shown.remove("");
		assertTrue(shown.remove("00:00:00"));
		assertFalse(shown.isEmpty());
	}

	/** HUD (a manifest entry) draws the speed with its digit bitmaps. */
	@Test
	public void hudDigits() {
		Device device = new Device();
		HUD hud = device.open(HUD.class);
		drive(device, 0, 0, 2);
		TachoHudView view = hud.findViewById(R.id.v_hud);
		assertEquals(50, view.getValue());
		draw(view);
		// Read after draw() has run the view's drawing.
		assertTrue(view.drawWidth > 0);
	}

	/** Without a GPS bearing the main compass and the compass screen's needle follow the orientation sensor. */
	@Test
	public void compass() {
		Device device = new Device();
		SensorManager sensors = device.app.getSystemService(SensorManager.class);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		AndroidTacho main = device.open(AndroidTacho.class);
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 45, 0, 0 }).build());
		CompassView needle = main.findViewById(R.id.main_compass);
		assertEquals(45, needle.bearing, 0);
		// No GPS bearing has arrived, so the needle uses the sensor and fix stays false.
		assertFalse(needle.fix);
		click(main, R.id.bu_main_compass);
		CompassActivity compass = device.next(main);
		View view = ((ViewGroup) compass.findViewById(android.R.id.content)).getChildAt(0);
		// The centre of the compass view; the pixel probes are taken 60 px from it.
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		assertEquals(Color.DKGRAY, draw(view).getPixel(x + 2, y - 60));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		// At azimuth 90 the dark grey pixel moves from 60 px above the centre to 60 px left of it.
		assertEquals(Color.DKGRAY, draw(view).getPixel(x - 60, y + 2));
	}
}
