/*
 * The main screen's ActivityFlipper has three pages: 0 the controls, 1 the main page and 2 the
 * options. fling() moves between them with synthetic touch events. start() keeps one Device across
 * calls, so a second start in a test sees the services and preferences left by the first, while
 * each call opens a new AndroidTacho. Buttons return the flipper to the main page, and the screens
 * they start are opened with Device.next. The first-start notes are read from the dialogs
 * collected by ShadowDialog.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.zalsalin.android.tacho.billing.MyBillingService;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.tools.ActivityFlipper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's pages, their buttons and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
	/**
	 * Null until start(); firstStartNotes sets it earlier so the content host runs before the
	 * Device is made.
	 */
	private Device device;
	private AndroidTacho main;
	private ActivityFlipper pages;

	private void start() {
		// Reused so a restart keeps the same services map and state.
		if (device == null)
			device = new Device();
		main = device.open(AndroidTacho.class);
		pages = main.findViewById(R.id.masterflipper);
	}

	/** Swiping left from the main page shows the options, right the controls; each button opens its screen. */
	@Test
	public void pagesAndTheirButtons() {
		start();
		assertEquals(1, pages.getDisplayedChild());
		fling(-1);
		assertEquals(2, pages.getDisplayedChild());
		fling(1);
		assertEquals(1, pages.getDisplayedChild());
		// Each row gives the page, the button id and the screen class the button must start.
		Object[][] buttons = { { 0, R.id.controls_bu_showmap, MapTachoActivity.class },
				{ 0, R.id.controls_bu_openMeasure, MeasureTabActivity.class }, { 0, R.id.controls_bu_openhud, HudActivity.class },
				{ 2, R.id.options_bu_stats, StatisticTabActivity.class }, { 2, R.id.options_bu_records, RecordTabActivity.class },
				{ 2, R.id.options_bu_anchorguard, AnchorGuard.class }, { 2, R.id.options_bu_settings, PreferencesTabActivity.class },
				{ 1, R.id.bu_main_compass, CompassActivity.class }, { 1, R.id.bu_main_sat, GpsStatus.class } };
		for (Object[] b : buttons) {
			// Page 0 is reached by flinging right (1) and page 2 by flinging left (-1), always
			// from page 1.
			if ((int) b[0] != 1)
				fling((int) b[0] == 0 ? 1 : -1);
			assertEquals(b[0], pages.getDisplayedChild());
			main.findViewById((int) b[1]).performClick();
			// Every button returns the flipper to page 1, so the next row starts from the main
			// page.
			assertEquals(1, pages.getDisplayedChild());
			assertEquals(b[2], device.next(main).getClass());
		}
		fling(1);
		main.findViewById(R.id.controls_bu_openwindow).performClick();
		device.services();
		assertTrue(main.isFinishing());
		// TachoWindow is started as a service and delivered by services(), and the main screen
		// finishes.
		assertNotNull(device.running(TachoWindow.class));
	}

	/** Each options menu entry opens its screen; Quit stops both services and finishes. */
	@Test
	public void optionsMenu() {
		start();
		int[] items = { R.id.mi_stats, R.id.mi_record, R.id.mi_hud, R.id.mi_anchorguard, R.id.mi_settings };
		Class<?>[] screens = { StatisticTabActivity.class, RecordTabActivity.class, HudActivity.class, AnchorGuard.class,
				PreferencesTabActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem returns true only when the entry is handled.
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i], device.next(main).getClass());
		}
		shadowOf(main).clickMenuItem(R.id.mi_quit);
		device.services();
		assertTrue(main.isFinishing());
		assertNull(device.running(TachoManagerService.class));
		assertNull(device.running(MyBillingService.class));
	}

	/** The ad note, the new-version note and the content files' info.txt show at the first start only. */
	@Test
	public void firstStartNotes() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		device = new Device();
		// Waits up to 100 × 100 ms = 10 s for the background download to set the preference before
		// the screen opens.
		for (int i = 0; i < 100 && !TachoManager.preferences.getBoolean("infofilenew", false); i++)
			Thread.sleep(100);
		start();
		StringBuilder notes = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			notes.append(shadowOf((AlertDialog) d).getTitle()).append(": ").append(shadowOf((AlertDialog) d).getMessage()).append('|');
		// The expected order is the ad note, the version note, then the content files' note; each
		// dialog's title and message are joined.
		assertEquals(main.getString(R.string.str_importantnote) + ": " + main.getString(R.string.str_adnote) + "|New version 1.0: "
				+ main.getString(R.string.str_versioninfo) + main.getString(R.string.str_infofooter) + "|"
				+ main.getString(R.string.str_actualnote) + ": Sample note from the content host.\n|", notes.toString());
		// A restart without quitting adds no notes.
		start();
		shadowOf(main).clickMenuItem(R.id.mi_quit);
		device.services();
		start();
		// The shown-dialog list grows over the whole test, so three means neither restart repeated
		// a note.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	/** A quick horizontal swipe across the page: direction -1 to the left, 1 to the right. */
	private void fling(int direction) {
		// The current uptime serves as the down time, and events follow 10 ms apart.
		long t = SystemClock.uptimeMillis();
		float y = pages.getHeight() / 2f, x = pages.getWidth() / 2f;
		for (int i = 0; i < 4; i++) {
			// Four events: down at the centre, two moves and an up, each 60 px further in the
			// given direction, 180 px in 30 ms in all.
			MotionEvent e = MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, x + direction * 60 * i, y, 0);
			pages.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
