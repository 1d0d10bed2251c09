/*
 * Drives the main screen through simulated GPS fixes and checks what it shows. A fix sequence
 * along the equator produces a known speed, trip length and bearing. Layout flags are set through
 * TachoManager before the screen opens, so it reads them at start. The sun-time longitude picks
 * day or night colours. Unit, trip and timer buttons are then clicked and the rows re-read after a
 * further fix or tick.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.MyStringBuilder;
import de.zalsalin.android.tacho.data.TachoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's speedometer, its unit, trip meter and timer, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * JUnit makes a new instance for every test, so each test starts with its own Device and the
	 * manager bound to its application.
	 */
	final Device device = new Device();
	final TachoManager manager = TachoManager.getManager(device.app);

	/**
	 * Looks the id up in the decor view, so it reaches any view in the activity's window, not only
	 * the content layout.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Fixes n0 to n1 - 1 of a drive east along the equator from lon at 13.9 m/s (50 km/h). */
	static void drive(Device device, double lon, int n0, int n1) {
		// At the equator one degree of longitude spans about 111320 m, so each fix lies 13.9 m
		// east of the one before. With n0 = 0 and n1 = 12, that is 12 fixes and 11 steps, 152.9 m
		// in all.
		for (int n = n0; n < n1; n++)
			device.fix(0, lon + n * 13.9 / 111320, 13.9f);
	}

	/** The longitude where the sun time is now the given hour. */
	static double longitude(int hour) {
		// Sun time runs 15 degrees ahead per hour east, and the clock turns one degree per 240000
		// ms, so hour * 15 minus the elapsed ms / 240000 is the wanted longitude. The double
		// modulo keeps it in [-180, 180). For hour 0 at 06:00 UTC: 0 - 90 = -90, then (-90 + 540)
		// % 360 = 90, and 90 - 180 = -90.
		return ((hour * 15 - System.currentTimeMillis() / 240000.0) % 360 + 540) % 360 - 180;
	}

	/** The timer row after the screen's next one-second tick (the app's timer runs on real time). */
	static String tick(Activity main) throws InterruptedException {
		// The timer row only changes on the app's own one-second tick in real time, so the host
		// thread really sleeps a bit over a second before the looper is drained.
		Thread.sleep(1100);
		Device.idle();
		return text(main, R.id.tv_timer);
	}

	/** The rows the layout settings ask for, filled from fixes; at night the colours turn. */
	@Test
	public void speedometer() {
		manager.setBooleanProperty(TachoManager.KEY_SHOWALTITUDE, true);
		manager.setBooleanProperty(TachoManager.KEY_AUTOCALALTITUDE, false);
		manager.setBooleanProperty(TachoManager.KEY_SHOWCLOCK, true);
		manager.setBooleanProperty(TachoManager.KEY_SHOWTIMER, false);
		manager.setBooleanProperty(TachoManager.KEY_COMPASSVIEW, true);
		AndroidTacho main = device.open(AndroidTacho.class);
		assertEquals(MyStringBuilder.NOGPSSPEED, text(main, R.id.tv_speed));
		assertEquals(main.getString(R.string.str_searching), text(main, R.id.tv_gps));
		// The 7 of 9 satellites set here is what the "7/9 sats." row shows.
		device.satellites(9, 7);
		// Longitude for sun-time midnight, so the screen uses its night colour scheme.
		drive(device, longitude(0), 0, 12);
		assertEquals("50.0", text(main, R.id.tv_speed));
		assertEquals("km/h", text(main, R.id.la_unit));
		// 11 steps of 13.9 m are 152.9 m, shown in km with three decimals.
		assertEquals("0.153", text(main, R.id.tv_counter));
		assertEquals("7/9 sats.", text(main, R.id.tv_gps));
		assertEquals(41, ((ProgressBar) main.findViewById(R.id.pgb_gps)).getProgress());
		assertEquals("100", text(main, R.id.tv_main_altitude));
		// Each fix lies due east of the last, hence 90 degrees.
		assertEquals("90°", text(main, R.id.tv_bearing));
		assertEquals(manager.getBearingString(90), text(main, R.id.tv_bearing2));
		assertEquals(View.GONE, main.findViewById(R.id.main_row_timer).getVisibility());
		assertTrue(text(main, R.id.tv_clock).matches("\\d\\d:\\d\\d:\\d\\d.*"));
		// getFontColor(false) is the colour the screen uses at this midnight position.
		assertEquals(manager.getFontColor(false), color(main, R.id.tv_speed));
	}

	/** The unit cycles km/h, mph, kn and every value follows; the graphic compass; day colours at noon. */
	@Test
	public void unit() {
		manager.setBooleanProperty(TachoManager.KEY_SHOWALTITUDE, true);
		manager.setBooleanProperty(TachoManager.KEY_AUTOCALALTITUDE, false);
		AndroidTacho main = device.open(AndroidTacho.class);
		// Sun-time noon, so the day colour (getFontColor(true)) applies.
		double lon = longitude(12);
		drive(device, lon, 0, 12);
		CompassView compass = main.findViewById(R.id.main_compass);
		assertTrue(compass.fix);
		assertEquals(90, compass.bearing, 0);
		assertEquals(manager.getFontColor(true), color(main, R.id.tv_speed));
		// Each row follows one more click on the unit label, in cycle order mph, kn, km/h. With
		// 13.9 m/s: 50.04 km/h is 31.1 mph and 27.0 kn. The 152.9 m trip is 0.095 mi and 0.083
		// nmi. Altitude switches to feet only for mph: 100 m is 328 ft.
		String[][] shown = { { "mph", "31.1", "0.095", "ft", "328" }, { "kn", "27.0", "0.083", "m", "100" },
				{ "km/h", "50.0", "0.153", "m", "100" } };
		for (String[] s : shown) {
			click(main, R.id.la_unit);
			// Repeats fix 11 at the same spot, so the screen redraws in the new unit while the
			// trip stays at 152.9 m.
			drive(device, lon, 11, 12);
			assertEquals(s[0], text(main, R.id.la_unit));
			assertEquals(s[1], text(main, R.id.tv_speed));
			assertEquals(s[2], text(main, R.id.tv_counter));
			assertEquals(s[3], text(main, R.id.tv_main_altitude_unit));
			assertEquals(s[4], text(main, R.id.tv_main_altitude));
		}
	}

	/** The trip meter stops, goes on and resets; the timer stops, resets and runs; reset zeroes both. */
	@Test
	public void tripMeterAndTimer() throws Exception {
		AndroidTacho main = device.open(AndroidTacho.class);
		drive(device, 0, 0, 6);
		// Stops the trip meter after fixes 0 to 5, five steps or 69.5 m.
		click(main, R.id.bu_main_cyclometer);
		drive(device, 0, 6, 11);
		// Fixes 6 to 10 came while the meter was stopped, so it still shows the 69.5 m.
		assertEquals("0.069", text(main, R.id.tv_counter));
		click(main, R.id.bu_main_cyclometer);
		drive(device, 0, 11, 16);
		// 0.139 is ten 13.9 m steps: the five before the stop and the five of fixes 11 to 15. The
		// step from fix 10 to 11 therefore counts after the meter goes on again.
		assertEquals("0.139", text(main, R.id.tv_counter));
		click(main, R.id.controls_bu_resetcyclo);
		assertEquals("0.000", text(main, R.id.tv_counter));
		// The timer is running from the start, so this click stops it before it is reset.
		click(main, R.id.bu_main_timer);
		click(main, R.id.controls_bu_resettimer);
		assertEquals("00:00:00", tick(main));
		click(main, R.id.bu_main_timer);
		assertNotEquals("00:00:00", tick(main));
		// Stops the timer again, so the reset button below has a stopped timer and a trip from
		// fixes 16 and 17 to clear.
		click(main, R.id.bu_main_timer);
		drive(device, 0, 16, 18);
		click(main, R.id.bu_main_reset);
		assertEquals("0.000", text(main, R.id.tv_counter));
		assertEquals("00:00:00", tick(main));
	}

	/** Fixes worse than 50 m show no speed and add nothing to the trip, unless KEY_USENOACCURACY counts them. */
	@Test
	public void inaccurateFixes() {
		AndroidTacho main = device.open(AndroidTacho.class);
		for (int n = 0; n < 6; n++) {
			// From the fourth fix on, inaccurate fixes are accepted.
			if (n == 3)
				manager.setBooleanProperty(TachoManager.KEY_USENOACCURACY, true);
			poorFix(device, n * 13.9 / 111320);
			// Fixes 3 to 5 give two 13.9 m steps, 27.8 m, which is the 0.028 below; the three
			// ignored fixes add nothing.
			assertEquals(n < 3 ? MyStringBuilder.NOGPSSPEED : "50.0", text(main, R.id.tv_speed));
		}
		assertEquals("0.028", text(main, R.id.tv_counter));
	}

	/** A fix at 50 km/h on the equator accurate to 100 m only. */
	static void poorFix(Device device, double lon) {
		// Latitude and altitude stay at their defaults of 0. Only an accuracy of 100 m is set,
		// which is worse than the 50 m limit.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setSpeed(13.9f);
		l.setAccuracy(100);
		l.setTime(System.currentTimeMillis());
		// Gives the fix the emulator's current elapsed time as well as the host's wall clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(device.locationManager).simulateLocation(l);
		Device.idle();
	}
}
