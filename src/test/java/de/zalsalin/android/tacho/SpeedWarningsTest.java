/*
 * Robolectric tests of the speed button's speech toggle, the missing-engine path and the
 * speed-warning list. Each test builds a fresh Device and opens the main activity. engine then
 * answers the TextToSpeech the app created; the shadow it returns records everything that was
 * spoken. Helpers from MainScreenTest and StatisticsTest click views, read colours, send poor
 * fixes and read list rows. The warning test also opens the warning list activity directly.
 */
package de.zalsalin.android.tacho;

import static de.zalsalin.android.tacho.MainScreenTest.click;
import static de.zalsalin.android.tacho.MainScreenTest.color;
import static de.zalsalin.android.tacho.MainScreenTest.poorFix;
import static de.zalsalin.android.tacho.StatisticsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Speech and the speed warnings. */
@RunWith(RobolectricTestRunner.class)
public class SpeedWarningsTest {
	/** The TTS engine answers the service's TextToSpeech. */
	static ShadowTextToSpeech engine(int status) {
		// getLastTextToSpeechInstance returns the most recently created instance, so this must run
		// after the activity that creates it has started.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(status);
		// Idling runs the work posted by the init callback before the test looks at the UI.
		Device.idle();
		return tts;
	}

	static int icon(AndroidTacho main) {
		// Returns the resource id the speed button's drawable was created from, for comparison
		// with R.drawable values.
		return shadowOf(((ImageButton) main.findViewById(R.id.bu_main_speed)).getDrawable()).getCreatedFromResId();
	}

	/** The speed button switches speech on, which it says aloud, and off. */
	@Test
	public void speech() {
		Device device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		ShadowTextToSpeech tts = engine(TextToSpeech.SUCCESS);
		assertTrue(main.findViewById(R.id.bu_main_speed).isEnabled());
		click(main, R.id.bu_main_speed);
		assertEquals("Speech on", tts.getLastSpokenText());
		assertEquals("Speech on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.tacho_tts, icon(main));
		click(main, R.id.bu_main_speed);
		assertEquals("Speech off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.tacho, icon(main));
	}

	/** Without a working TTS engine the speed button is off and the app offers to install one. */
	@Test
	public void missingTts() {
		Device device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		// ERROR leaves the speed button disabled and brings up the install prompt.
		engine(TextToSpeech.ERROR);
		assertFalse(main.findViewById(R.id.bu_main_speed).isEnabled());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.str_misstts), shadowOf(dialog).getMessage());
		// The positive button starts the install-data action; idling runs it before the started
		// activity is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(main).getNextStartedActivity().getAction());
	}

	/**
	 * Warning speeds are added and deleted in the settings; with the check on, crossing one is spoken
	 * once each way and turns the speed red; a fix without valid accuracy says nothing.
	 */
	@Test
	public void speedWarnings() {
		Device device = new Device();
		TachoManager manager = TachoManager.getManager(device.app);
		AndroidTacho main = device.open(AndroidTacho.class);
		ShadowTextToSpeech tts = engine(TextToSpeech.SUCCESS);
		shadowOf(main).clickMenuItem(R.id.mi_settings);
		assertTrue(device.next(main) instanceof PreferencesTabActivity);
		// The tab activity starts no children here, so the warning list activity is opened
		// directly.
		SpeedWarningsActivity settings = device.open(SpeedWarningsActivity.class);
		// 100 is added before 60, yet the list reads 60, 100, so entries are kept in ascending
		// order.
		for (String v : new String[] { "100", "60" }) {
			((EditText) settings.findViewById(R.id.ed_speedwarnings_add)).setText(v);
			click(settings, R.id.bu_speedwarnings_add);
		}
		assertEquals("60, 100", rows(settings, android.R.id.text1));
		click(settings, R.id.settings_cb_speedwarning);
		// The speeds are in m/s: 13.9 is about 50 km/h and 20 is 72 km/h. The run crosses 60 km/h
		// upward once, holds, sends a poor fix (-1), holds again, then drops back below. Only the
		// 20 m/s fixes show red.
		float[] speeds = { 13.9f, 20, 20, -1, 20, 13.9f };
		double noon = MainScreenTest.longitude(12);
		for (float speed : speeds) {
			if (speed < 0)
				poorFix(device, noon);
			else
				device.fix(0, noon, speed);
			assertEquals(manager.getRedColor(true) == color(main, R.id.tv_speed), speed == 20);
		}
		// Exactly two phrases are spoken; the repeated 20 m/s fixes and the poor fix add nothing.
		assertEquals(Arrays.asList("Over 60 km/h", "Under 60 km/h"), tts.getSpokenTextList());
		// This builds the context-menu info for row 0, the 60 entry. A RoboMenuItem carries no
		// info of its own, so the anonymous subclass returns it.
		AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 0,
				settings.getListAdapter().getItemId(0));
		settings.onContextItemSelected(new RoboMenuItem(R.id.mi_swlist_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return row;
			}
		});
		assertEquals("100", rows(settings, android.R.id.text1));
		// With only 100 left, 20 m/s (72 km/h) is under it and says nothing. After the click
		// switches the check off, 30 m/s (108 km/h) is over 100 yet stays silent, which the count
		// of two shows.
		device.fix(0, 0, 20);
		click(settings, R.id.settings_cb_speedwarning);
		device.fix(0, 0, 30);
		assertEquals(2, tts.getSpokenTextList().size());
	}
}
