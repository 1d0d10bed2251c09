/*
 * Robolectric tests of the home-screen widget. place binds an id and confirms it through the info
 * screen, and tap clicks a view inside the widget's rendered layout. Both then call deliver, which
 * hands broadcasts with the tacho scheme to TachoWidgetProvider by hand and runs pending services.
 * delivered remembers how many broadcasts have already been handed on, so each one is delivered
 * exactly once across calls. Before each test the provider's static run flag is set to false so
 * every test starts from the same state.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import de.zalsalin.android.tacho.service.TachoService;
import de.zalsalin.android.tacho.widget.InfoActivity;
import de.zalsalin.android.tacho.widget.TachoWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget, placed through its info screen and toggled by a tap. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * JUnit creates a new instance for each test, so every test gets its own Device.
	 */
	private final Device device = new Device();
	/**
	 * Index into the app's broadcast list of the first broadcast not yet delivered.
	 */
	private int delivered;

	@Before
	public void freshProcess() {
		TachoWidgetProvider.run = false;
	}

	/** A tap starts the speed service, which shows speed, unit and fix state (screen kept on); a tap stops it, also after the home screen redrew it. */
	@Test
	public void tapDriveTap() {
		View widget = place(7);
		tap(widget, R.id.widget_n3);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The two leading digit slots are blank, so leading zeros are not drawn. The 13.9 m/s fix
		// that follows then reads 50.
		assertEquals("  0 km/h w_sw", shown(widget));
		device.fix(0, 0, 13.9f);
		assertEquals(" 50 km/h w", shown(widget));
		// Turning GPS off and idling changes the satellite icon's name and drops the speed to 0.
		shadowOf(device.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Device.idle();
		assertEquals("  0 km/h x", shown(widget));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		// Rebuilding the view, as after a rotation, checks that a tap on the frame still stops the
		// service once the widget has been redrawn.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(7);
		tap(widgets.getViewFor(7), R.id.widget_frame);
		assertNull(device.running(TachoService.class));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Removing the running widget stops the service; a widget placed again starts it with its first tap. */
	@Test
	public void removeWhileRunningAndPlaceAgain() {
		tap(place(7), R.id.widget_n3);
		// The disabled broadcast goes straight to the provider; services then carries out the stop
		// it requests.
		new TachoWidgetProvider().onReceive(device.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		device.services();
		assertNull(device.running(TachoService.class));
		View widget = place(8);
		tap(widget, R.id.widget_n3);
		assertNotNull(device.running(TachoService.class));
		tap(widget, R.id.widget_n3);
	}

	/** The launcher binds a widget id and opens the info screen, whose button places the widget. */
	private View place(int id) {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		// Binding first lets the widget manager render views for this id once the provider updates
		// it.
		widgets.bindAppWidgetId(id, new ComponentName(device.app, TachoWidgetProvider.class));
		InfoActivity info = openInfo(new Intent(device.app, InfoActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		View save = info.findViewById(R.id.widgetinfo_button);
		assertTrue(save.isEnabled());
		save.performClick();
		// The info screen must report RESULT_OK; deliver then lets the provider draw the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		deliver();
		return widgets.getViewFor(id);
	}

	private void tap(View widget, int id) {
		widget.findViewById(id).performClick();
		// The click sends a broadcast, and deliver must hand it on before the view shows the
		// result.
		deliver();
	}

	/** The device has the app in internal storage (/data/app/), where widgets may be placed. */
	private InfoActivity openInfo(Intent intent) {
		ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class, intent).create();
		// The package info's resource directory is swapped for an internal-storage path only while
		// the activity starts, then restored. Only InfoActivity's start sees the changed path.
		Object apk = ReflectionHelpers.getField(c.get().getBaseContext(), "mPackageInfo");
		String dir = ReflectionHelpers.getField(apk, "mResDir");
		ReflectionHelpers.setField(apk, "mResDir", "/data/app/de.zalsalin.android.tacho-1/base.apk");
		c.start().resume().visible();
		ReflectionHelpers.setField(apk, "mResDir", dir);
		return c.get();
	}

	/** Hands the app's tacho: broadcasts to the widget provider as its manifest's data filter asks (Robolectric registers actions only). */
	private void deliver() {
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		// Walks only the broadcasts added since the last call, skipping any without the tacho
		// scheme.
		for (; delivered < sent.size(); delivered++)
			if ("tacho".equals(sent.get(delivered).getScheme()))
				new TachoWidgetProvider().onReceive(device.app, sent.get(delivered));
		device.services();
	}

	private static String shown(View w) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.widget_n1, R.id.widget_n2, R.id.widget_n3 })
			s.append(icon(w, id).equals("n_empty") ? " " : icon(w, id).substring(2, 3));
		// The satellite icon contributes its resource name from index 10 onward.
		return s + " " + ((TextView) w.findViewById(R.id.widget_tv_unit)).getText() + " " + icon(w, R.id.widget_im_sat).substring(10);
	}

	private static String icon(View w, int id) {
		// Resolves the resource entry name of the drawable each image was created from.
		return w.getResources().getResourceEntryName(shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId());
	}
}
