/*
 * Checks that CarDockActivity passes straight on to the main screen, and that the
 * ACTION_EXIT_CAR_MODE broadcast ends the app only when KEY_AUTOCARDOCKOFF is true. The main
 * screen is built from the intent the dock started, and its service starts are delivered. The
 * broadcast is then sent twice, first with the setting false and then true. The activity intent
 * from the second broadcast is handed back to the main screen. The test ends once the main screen
 * is finishing and TachoManagerService has been destroyed.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Docking opens the main screen; leaving car mode quits it when the setting says so. */
@RunWith(RobolectricTestRunner.class)
public class CarDockTest {
	/**
	 * Built as a field, so its constructor clears the TachoManager and binds the services before
	 * any activity of the test is created.
	 */
	private final Device device = new Device();

	/** The dock opens the main screen; leaving car mode quits it only with KEY_AUTOCARDOCKOFF set. */
	@Test
	public void dockOpensMainAndUndockQuitsIt() throws Exception {
		CarDockActivity dock = device.open(CarDockActivity.class);
		// The dock screen finishes itself as soon as it has started the next screen.
		assertTrue(dock.isFinishing());
		// Built from the dock's started intent, so the main screen gets the action and extras the
		// dock set.
		ActivityController<AndroidTacho> main = Robolectric.buildActivity(AndroidTacho.class,
				shadowOf(dock).getNextStartedActivity()).setup();
		// Delivers the service starts from the main screen's setup, so TachoManagerService is
		// running before the setting is changed.
		device.services();
		TachoManager manager = TachoManager.getManager();
		manager.setBooleanProperty(TachoManager.KEY_AUTOCARDOCKOFF, false);
		undock();
		// With the setting false, the broadcast must start no activity at all.
		assertNull(shadowOf(device.app).getNextStartedActivity());
		manager.setBooleanProperty(TachoManager.KEY_AUTOCARDOCKOFF, true);
		undock();
		// As the system starts it: a running single-task screen gets the intent, else a new one opens.
		Intent start = shadowOf(device.app).getNextStartedActivity();
		// The launch mode is read from the manifest through the package manager, so the test
		// follows whichever mode is declared.
		if (device.app.getPackageManager().getActivityInfo(start.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
			main.pause().newIntent(start).resume();
		else
			device.open(AndroidTacho.class, start);
		// Delivers the stopService calls made while quitting; only after this does running()
		// return null.
		device.services();
		assertTrue(main.get().isFinishing());
		assertNull(device.running(TachoManagerService.class));
	}

	private void undock() {
		// Idling lets receivers registered on the main looper handle the broadcast before the
		// caller asserts.
		device.app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
		Device.idle();
	}
}
