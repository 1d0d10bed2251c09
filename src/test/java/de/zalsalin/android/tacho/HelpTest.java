/*
 * Goes from the main screen through the satellite button to GpsStatus, then uses that screen's
 * options menu to open HelpActivity. Help's link handlers are called directly, and the intents
 * they start are read from the activity shadow. The mail address and type are read from the
 * chooser's wrapped intent. menu() clicks an entry, opens the screen it started through
 * Device.next and checks its class. The manual screen is checked for a secure URL load and the
 * same default menu entries.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help screen from a screen's options menu, its links, and the manual screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private final Device device = new Device();

	/** A screen's menu opens the help (with the manifest's version) and the main view; help's links leave the app. */
	@Test
	public void helpFromMenu() {
		AndroidTacho main = device.open(AndroidTacho.class);
		main.findViewById(R.id.bu_main_sat).performClick();
		GpsStatus screen = device.next(main);
		HelpActivity help = (HelpActivity) menu(screen, R.id.mi_help, HelpActivity.class);
		// The version text comes from the manifest.
		assertEquals("1.0", ((TextView) help.findViewById(R.id.help_tv_version)).getText().toString());
		help.openManual(null);
		assertEquals("http://www.vendor.example/attachments/ManualAndroidSpeedometer.pdf", next(help).getDataString());
		help.openFaq(null);
		assertTrue(next(help).getDataString().endsWith("lang=en"));
		help.sendMail(null);
		// The mail intent is wrapped as the EXTRA_INTENT of the started intent.
		Intent mail = next(help).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822 support@vendor.example", mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		menu(help, R.id.mi_mainview, AndroidTacho.class);
		// The GpsStatus screen still answers its menu after help was opened from it.
		menu(screen, R.id.mi_mainview, AndroidTacho.class);
	}

	/** The manual screen loads the manual and has the default menu. */
	@Test
	public void manual() {
		ManualActivity manual = device.open(ManualActivity.class);
		// The WebView shadow records the last URL loaded, which must use a secure scheme.
		assertTrue(shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("https://"));
		menu(manual, R.id.mi_help, HelpActivity.class);
		menu(manual, R.id.mi_mainview, AndroidTacho.class);
	}

	/** Picks a menu entry and opens the screen it starts, which must be the given one. */
	private Activity menu(Activity a, int item, Class<?> screen) {
		// clickMenuItem runs the activity's options item handling, as a menu tap would.
		shadowOf(a).clickMenuItem(item);
		Activity next = device.next(a);
		assertEquals(screen, next.getClass());
		return next;
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
