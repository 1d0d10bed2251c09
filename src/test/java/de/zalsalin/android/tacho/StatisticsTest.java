/*
 * Robolectric tests of the statistics screen, the daily odometer list, and what persists across a
 * quit and restart. Positions come from MainScreenTest's drive helper. stats reaches the
 * statistics screen through the options button and opens StatisticActivity itself. shown joins the
 * eight value views into one string for comparison. VALUES and RESETS are paired by index, and
 * each reset button clears the value at the same position.
 */
package de.zalsalin.android.tacho;

import static de.zalsalin.android.tacho.MainScreenTest.click;
import static de.zalsalin.android.tacho.MainScreenTest.drive;
import static de.zalsalin.android.tacho.MainScreenTest.text;
import static de.zalsalin.android.tacho.MainScreenTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ContentValues;
import android.view.View;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.tools.Tools;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics and the daily odometer; what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * The first four ids are current values and the four p-prefixed ids their persistent
	 * counterparts. RESETS and the zero strings in the tests must keep this same order.
	 */
	static final int[] VALUES = { R.id.tv_stats_avdrspeed, R.id.tv_stats_avspeed, R.id.tv_stats_maxspeed,
			R.id.tv_stats_cyclometer, R.id.tv_stats_pavdrspeed, R.id.tv_stats_pavspeed, R.id.tv_stats_pmaxspeed,
			R.id.tv_stats_pcyclometer };
	static final int[] RESETS = { R.id.bu_stats_avdrspeed, R.id.bu_stats_avspeed, R.id.bu_stats_maxspeed,
			R.id.bu_stats_cyclometer, R.id.bu_stats_pavdrspeed, R.id.bu_stats_pavspeed, R.id.bu_stats_pmaxspeed,
			R.id.bu_stats_pcyclometer };

	/** The statistics tab, reached through the main screen's options page (tabs start no activities here). */
	static StatisticActivity stats(Device device, AndroidTacho main) {
		click(main, R.id.options_bu_stats);
		assertTrue(device.next(main) instanceof StatisticTabActivity);
		return device.open(StatisticActivity.class);
	}

	static String shown(StatisticActivity s) {
		StringBuilder b = new StringBuilder();
		for (int id : VALUES)
			b.append(text(s, id)).append(' ');
		// trim drops the separator left after the last value.
		return b.toString().trim();
	}

	/** Averages over all fixes and over moving ones, maximum and distance, current and persistent; each reset clears its own value. */
	@Test
	public void statisticsAndTheirResets() {
		Device device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		drive(device, 0, 0, 6);
		// Three stopped fixes, 5 × 13.9 m east of the origin (111320 m per degree at the equator),
		// add time without speed. The moving average stays at 50.04, while the overall average
		// drops to 33.36, which is two thirds of it.
		for (int n = 0; n < 3; n++)
			device.fix(0, 5 * 13.9 / 111320, 0);
		StatisticActivity s = stats(device, main);
		// 13.9 m/s is 50.04 km/h; the 69.5 m covered shows as 0.069 km.
		assertEquals("50.04 33.36 50.04 0.069 50.04 33.36 50.04 0.069", shown(s));
		String[] zero = { "0.00", "0.00", "0.00", "0.000", "0.00", "0.00", "0.00", "0.000" };
		String[] expected = shown(s).split(" ");
		// Each reset zeroes only its own position, so the expected string changes one entry at a
		// time and is checked after every click.
		for (int i = 0; i < RESETS.length; i++) {
			click(s, RESETS[i]);
			expected[i] = zero[i];
			assertEquals(String.join(" ", expected), shown(s));
		}
		// Driving after the single resets still ends at all zeros once bu_stats is clicked, which
		// clears every value at once.
		drive(device, 0, 6, 8);
		click(s, R.id.bu_stats);
		assertEquals(String.join(" ", zero), shown(s));
	}

	/** The list shows a row per day, newest first, in the user's unit; delete all leaves today's empty row. */
	@Test
	public void dailyOdometer() {
		Device device = new Device();
		// Yesterday's date, in the integer form Tools produces, is written straight into the table
		// so the list has an older row before the app starts.
		long yesterday = Tools.getDateOnlyAsInt(System.currentTimeMillis() - 86400000);
		ContentValues v = new ContentValues();
		v.put("date", yesterday);
		// 12340 is shown as 12.34 km in the list.
		v.put("odometer", 12340);
		v.put("time", 0);
		try (DbManager db = new DbManager(device.app)) {
			db.getWritableDatabase().insert(DbManager.SQLTABLE_DAIYLYSTATS, null, v);
		}
		AndroidTacho main = device.open(AndroidTacho.class);
		drive(device, 0, 0, 12);
		stats(device, main);
		DailyOdometerListActivity list = device.open(DailyOdometerListActivity.class);
		DateFormat date = DateFormat.getDateInstance();
		String today = date.format(new Date());
		int[] row = { R.id.dailyvalue_date, R.id.dailyvalue_odometer };
		assertEquals(today + " 0.15 km, " + date.format(new Date(yesterday)) + " 12.34 km", rows(list, row));
		click(list, R.id.bu_dr_delete);
		assertEquals(today + " 0.00 km", rows(list, row));
	}

	/** The list's rows, each as the texts of the given views. */
	static String rows(ListActivity list, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Passing no recycled view builds each row fresh, so its texts can be read.
			View row = list.getListAdapter().getView(i, null, list.getListView());
			for (int id : ids)
				b.append(b.length() == 0 ? "" : id == ids[0] ? ", " : " ").append(text(row, id));
		}
		return b.toString();
	}

	/**
	 * Quitting and starting again keeps the trip meter, the timer and the persistent statistics while
	 * the others start at zero.
	 */
	@Test
	public void restart() throws Exception {
		Device device = new Device();
		// The timer is stored between two Device constructions, so the activity opened next reads
		// it. 3723000 ms is 1 h 2 min 3 s, so the clock starts at 01:02.
		TachoManager.setLongProperty(TachoManager.KEY_CURRENTTIMER, 3723000);
		device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		assertTrue(tick(main).startsWith("01:02:"));
		// Resetting the timer here is why the restarted app shows 00:00.
		click(main, R.id.bu_main_timer);
		click(main, R.id.controls_bu_resettimer);
		drive(device, 0, 0, 12);
		// Quitting through the menu and running pending services before building a new Device acts
		// as the restart. The current statistics come back as zero, while the trip meter, 0.152,
		// and the persistent values remain.
		shadowOf(main).clickMenuItem(R.id.mi_quit);
		device.services();
		device = new Device();
		main = device.open(AndroidTacho.class);
		assertEquals("0.152", text(main, R.id.tv_counter));
		assertTrue(tick(main).startsWith("00:00:"));
		assertEquals("0.00 0.00 0.00 0.000 50.04 50.04 50.04 0.152", shown(stats(device, main)));
	}
}
