/*
 * Robolectric tests that feed simulated GPS positions through the main screen, the speed map and
 * the altitude dialog, and check speed-camera warnings and altitude calibration. The setup must
 * run in a set order before any test: point the Device helper at local content and elevation
 * files, store the preferences, answer the speech engine's init, and wait until the camera
 * download has filled the database. Only then does the main activity open. The approach helper
 * sends fixes along one latitude so the app sees a car closing in on a camera. The text and colour
 * helpers read the views that result.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.SpeedoMapActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Speed cameras and the mapsforge screen, with the stand-in content host: the cameras near the
 * Brandenburg Gate (a 50 km/h camera at 52.5163 N 13.3777 E, traffic lights 870 m east of it) and
 * the ground there, 34 m.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SpeedCamTest {
	/**
	 * M_PER_DEG_LON is the east-west length of one degree of longitude at LAT: 111320 m times
	 * cos(52.5163°), about 67.8 km. It turns metre offsets into longitude offsets.
	 */
	private static final double LAT = 52.5163, LON = 13.3777, M_PER_DEG_LON = 111320 * Math.cos(Math.toRadians(LAT));
	private Device device;
	private AndroidTacho main;

	/** A user who has camera warnings on (Germany), speech and the altitude row; the app starts. */
	@Before
	public void start() throws Exception {
		// This must run before the Device is created, so the requests that Device answers are
		// served from these files.
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		// Preferences are written before the app starts, and auto-calibration is off, so the
		// altitude tests begin uncalibrated. Only index 0 of the two altitude key arrays is set.
		RuntimeEnvironment.getApplication().getSharedPreferences("de.zalsalin.android.tacho_preferences", 0).edit()
				.putBoolean(TachoManager.KEY_USESCWARNING, true).putInt(TachoManager.KEY_SCREGION, 1)
				.putBoolean(TachoManager.KEY_USETTS, true).putBoolean(TachoManager.KEY_SHOWALTITUDE[0], true)
				.putBoolean(TachoManager.KEY_AUTOCALALTITUDE[0], false).commit();
		device = new Device();
		// Reporting SUCCESS to the last created TextToSpeech makes spoken warnings readable
		// through getLastSpokenText.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Polls up to 200 times at 100 ms, about 20 s, until at least three rows are stored. If
		// that never happens, setup goes on anyway and the tests fail on their own asserts.
		for (int n = 0; n < 200 && cameras() < 3; n++)
			Thread.sleep(100);
		// The main activity opens only after the cameras are stored, so its first fixes can be
		// matched against them.
		main = device.open(AndroidTacho.class);
	}

	/**
	 * approach(LON, 20) sends fixes at 700, 680, and so on down to 300 m before the camera. The
	 * last one leaves 300 m, the value the camera row must show. The toast and the speech must
	 * both begin with the str_speedcamin text followed by " 4".
	 */
	@Test
	public void cameraAheadShowsItsDistanceAndTheSpeedOverItsLimitRed() {
		approach(LON, 20); // 72 km/h towards the 50 km/h camera
		TextView row = main.findViewById(R.id.tv_speedcam);
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.main_row_speedcam)).getVisibility());
		assertEquals("300" + TachoManager.getManager(main).str_unit3, row.getText().toString());
		// The distance is drawn yellow, while the speed turns red because 72 km/h is over the
		// camera's 50.
		assertEquals(Color.YELLOW, row.getCurrentTextColor());
		assertRed(true, main.findViewById(R.id.tv_speed));
		// startsWith checks only this shared prefix and leaves the rest of the message unchecked.
		String warning = main.getString(R.string.str_speedcamin) + " 4";
		assertTrue(text(ShadowToast.getLatestToast().getView(), R.id.speedcamwarning_text).startsWith(warning));
		assertEquals(main.getString(R.string.str_50kmh), text(ShadowToast.getLatestToast().getView(), R.id.speedcamwarning_type));
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith(warning));
	}

	/** Traffic lights have no fixed limit: the speed keeps its colour. */
	@Test
	public void cameraWithoutLimitLeavesTheSpeedColour() {
		// 870 m converted to degrees puts the target on the traffic lights. Steps of 30 m/s give
		// fixes from 700 m down to 310 m, because the next step, 280, is below 300.
		approach(LON + 870 / M_PER_DEG_LON, 30);
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.main_row_speedcam)).getVisibility());
		assertRed(false, main.findViewById(R.id.tv_speed));
	}

	/** OSM on with a map file from storage: the dial overlay shows speed and the cameras. */
	@Test
	public void speedoMapShowsTheDialAndCameras() throws Exception {
		// The map settings must be in place before the map button is clicked. With KEY_INTERNALMAP
		// false, the map comes from the file passed to setMapFile.
		TachoManager manager = TachoManager.getManager(main);
		manager.setBooleanProperty(TachoManager.KEY_USEOSM, true);
		manager.setBooleanProperty(TachoManager.KEY_INTERNALMAP, false);
		manager.setMapFile(new File("stubs/content/berlin.map"));
		main.findViewById(R.id.bu_main_map).performClick();
		SpeedoMapActivity map = device.next(main);
		approach(LON, 20);
		// The absence of the invalid-map-file toast shows the file was accepted.
		assertFalse(ShadowToast.showedToast(map.getString(R.string.str_invalidmapfile)));
		View view = map.findViewById(R.id.osmtacho_mapView);
		// Drawing into a bitmap the size of the view lets the legacy canvas shadow record what was
		// painted as description text.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The description doubles as the failure message, so a miss shows everything that was
		// drawn.
		assertTrue(drawn, drawn.contains("drawable/g50") && drawn.contains("drawable/ampel"));
		// The first text drawn is the speed: 20 m/s times 3.6 is 72.0 km/h.
		assertEquals("72.0 km/h", shadowOf(canvas).getDrawnTextEvent(0).text);
	}

	/** The altitude button looks the ground up; calibrating makes the GPS's 100 m read 34 m. */
	@Test
	public void altitudeCalibration() throws Exception {
		device.fix(LAT, LON, 0);
		assertEquals("100", text(main.getWindow().getDecorView(), R.id.tv_main_altitude));
		main.findViewById(R.id.bu_main_altitude).performClick();
		// The ground lookup completes later, so this polls up to 100 times at 50 ms. Each round
		// idles the main looper so the dialog can appear.
		for (int n = 0; n < 100 && !(ShadowDialog.getLatestDialog() instanceof DialogAltitude); n++) {
			Thread.sleep(50);
			Device.idle();
		}
		DialogAltitude dialog = (DialogAltitude) ShadowDialog.getLatestDialog();
		// The dialog shows the looked-up ground height followed by the distance unit.
		assertEquals("34" + TachoManager.getManager(main).str_unit3, text(dialog.getWindow().getDecorView(), R.id.tv_alti_value));
		dialog.findViewById(R.id.bu_alti_calibrate).performClick();
		// A new location is needed because the altitude row updates only on the next fix; with the
		// offset stored, 100 now reads as 34.
		device.fix(LAT, LON, 0);
		assertEquals("34", text(main.getWindow().getDecorView(), R.id.tv_main_altitude));
	}

	/** With auto-calibration on, the first fix calibrates by itself. */
	@Test
	public void altitudeCalibratesItselfOnTheFirstFix() throws Exception {
		// The setting is turned on in the running app, so later fixes trigger calibration. The
		// loop sends a fix every 100 ms, up to 50 times, until the row reads 34, because the
		// lookup finishes asynchronously.
		TachoManager.getManager(main).setBooleanProperty(TachoManager.KEY_AUTOCALALTITUDE, true);
		for (int n = 0; n < 50 && !"34".equals(text(main.getWindow().getDecorView(), R.id.tv_main_altitude)); n++) {
			device.fix(LAT, LON, 0);
			Thread.sleep(100);
		}
		assertEquals("34", text(main.getWindow().getDecorView(), R.id.tv_main_altitude));
	}

	@Test
	public void altitudeWithoutNetworkSaysSo() {
		// With no active network, the toast is checked straight after the click, with no waiting.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.bu_main_altitude).performClick();
		assertEquals(main.getString(R.string.str_nonetworkconnection), ShadowToast.getTextOfLatestToast());
	}

	/** Drives east along the camera's latitude at the speed (m/s) from 700 m to 300 m before lon. */
	private void approach(double lon, float speed) {
		// m counts down from 700 in steps of the speed, so each step is one second of travel. The
		// last fix is at the smallest m that is still at least 300, and each longitude is lon
		// minus m converted to degrees.
		for (double m = 700; m >= 300; m -= speed)
			device.fix(LAT, lon - m / M_PER_DEG_LON, speed);
	}

	/** The cameras the content download has stored. */
	private long cameras() {
		// try-with-resources closes the DbManager after every count; setup calls this repeatedly
		// while polling.
		try (DbManager db = new DbManager(device.app)) {
			return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DbManager.SQLTABLE_SAFETYCAMS);
		}
	}

	private static void assertRed(boolean red, TextView speed) {
		int c = speed.getCurrentTextColor();
		// Both plain red and rgb(180, 0, 0) count as red, so the check holds whichever of the two
		// the speed view uses.
		assertEquals(red, c == Color.RED || c == Color.rgb(180, 0, 0));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
