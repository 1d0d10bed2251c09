/*
 * Times the speed, distance and stopwatch measure screens. Every test first goes through the main
 * screen's button and then gives one standing fix at 0, 0. Each measure activity is then opened
 * directly and fed fixes a second apart, or the looper clock is advanced. The shown time is parsed
 * and compared within a 3 % tolerance.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The measure tabs, opened from the main screen's controls page. Robolectric cannot start
 * a TabActivity's tab activities (LocalActivityManager), so each tab's activity is opened as its
 * tab would.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
	private final Device device = new Device();

	@Before
	public void openMeasure() {
		AndroidTacho main = device.open(AndroidTacho.class);
		main.findViewById(R.id.controls_bu_openMeasure).performClick();
		// Consumes the activity the button started, so each test's own device.open is the next
		// one.
		device.next(main);
		// Gives the measurement a first fix standing still at 0, 0.
		device.fix(0, 0, 0);
	}

	/** 0 to 100 km/h at 3 m/s per second: 27.8 m/s is reached 9.26 s after standing. */
	@Test
	public void speedRunFromStartToStopSpeed() {
		// 100 km/h is 27.78 m/s. With 3 m/s more per fix it lies between fix 9 (27) and fix 10
		// (30); 27.78 / 3 gives 9.26 s.
		assertSeconds(9.26f, speedRun("0", "100", 0, 3));
	}

	/** 100 to 0 km/h braking at 3 m/s per second from 30 m/s: 27.8 m/s at 0.74 s, 0 at 10 s. */
	@Test
	public void speedRunWhenSlowingDown() {
		// Speeds fall 30, 27, ... 0. 27.78 m/s is passed 0.74 s after the first fix and 0 is
		// reached at 10 s, so the run takes 10 - 0.74 = 9.26 s.
		assertSeconds(9.26f, speedRun("100", "0", 30, -3));
	}

	/** The preset quarter mile (402 m) at a steady 20 m/s takes 20.1 s. */
	@Test
	public void distanceRun() {
		Activity a = device.open(MeasureDistanceActivity.class);
		assertEquals("402", text(a, R.id.measuredist_ed_distance));
		a.findViewById(R.id.measuredist_bu_start).performClick();
		// 25 fixes at 20 m/s cover 24 steps, 480 m, well past the 402 m mark.
		device.drive(25, 20);
		assertSeconds(20.1f, text(a, R.id.measuredist_tv_time));
	}

	@Test
	public void stopwatchWithLap() {
		Activity a = device.open(MeasureTimeActivity.class);
		a.findViewById(R.id.measuretime_bu_start).performClick();
		// Advances the looper clock by 65.3 s, which the lap shows as 00:01:05.3.
		Device.idle(Duration.ofMillis(65300));
		a.findViewById(R.id.measuretime_bu_lap).performClick();
		Device.idle(Duration.ofSeconds(2));
		// A second click on start stops the watch at 65.3 + 2 = 67.3 s.
		a.findViewById(R.id.measuretime_bu_start).performClick();
		assertEquals("00:01:07.3", text(a, R.id.measuretime_tv_time));
		ListView laps = a.findViewById(R.id.measuretime_list_laps);
		assertEquals("00:01:05.3", laps.getAdapter().getItem(0));
		assertEquals(1, laps.getCount());
		a.findViewById(R.id.measuretime_bu_reset).performClick();
		assertEquals(0, laps.getCount());
	}

	private String speedRun(String start, String stop, float speed, float change) {
		Activity a = device.open(MeasureSpeedActivity.class);
		((EditText) a.findViewById(R.id.measure_ed_start)).setText(start);
		((EditText) a.findViewById(R.id.measure_ed_stop)).setText(stop);
		a.findViewById(R.id.measure_bu_start).performClick();
		// 11 fixes, at speed + i * change for i from 0 to 10.
		for (int i = 0; i <= 10; i++)
			device.fix(0, 0, speed + i * change);
		return text(a, R.id.measure_tv_time);
	}

	/** The fixes come about a second apart (a few ms more while screens run). */
	private static void assertSeconds(float expected, String shown) {
		// The allowed error grows with the expected value: for 9.26 s it is about 0.28 s.
		assertEquals(expected, Float.parseFloat(shown), expected * 0.03f);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
