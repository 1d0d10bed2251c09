/*
 * Checks the floating popup window by reading the views the window manager holds. It covers two
 * ways in. From the main screen, the popup must show speed, trip and timer inside its bounds,
 * store a drag as its new position, and open the app on a tap. From the launcher, it runs the
 * tracking service and stops it when closed from its notification.
 */
package de.zalsalin.android.tacho;

import static de.zalsalin.android.tacho.MainScreenTest.click;
import static de.zalsalin.android.tacho.MainScreenTest.drive;
import static de.zalsalin.android.tacho.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The popup window over other apps. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	/** The window the popup added last to the window manager. */
	static View window(Device device) {
		WindowManager wm = device.running(TachoWindow.class).getSystemService(WindowManager.class);
		// The shadow window manager keeps every view added, in order, so the last one is the
		// popup's current window.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		return views.get(views.size() - 1);
	}

	/** Whether the text view has height and lies wholly inside the window. */
	static boolean inside(View w, int id) {
		View v = w.findViewById(id);
		int[] at = new int[2], window = new int[2];
		v.getLocationInWindow(at);
		w.getLocationInWindow(window);
		// Both positions are in window coordinates, so their difference places the view within the
		// popup.
		int x = at[0] - window[0], y = at[1] - window[1];
		return v.getHeight() > 0 && x >= 0 && y >= 0 && x + v.getWidth() <= w.getWidth() && y + v.getHeight() <= w.getHeight();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and position matter
		// here.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** From the main screen's controls: speed, trip and timer, all inside the window; dragged and then tapped it saves its place and opens the app. */
	@Test
	public void fromTheApp() {
		Device device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		drive(device, 0, 0, 12);
		click(main, R.id.controls_bu_openwindow);
		// Opening the popup finishes the main screen.
		assertTrue(main.isFinishing());
		device.services();
		View w = window(device);
		assertEquals("50", text(w, R.id.window_tv_speed));
		drive(device, 0, 12, 24);
		// 24 fixes are 23 steps of 13.9 m, 319.7 m, shown with one decimal as 0.3.
		assertEquals("0.3", text(w, R.id.window_tv_cyclometer));
		assertTrue(text(w, R.id.window_tv_timer).matches("\\d\\d:\\d\\d:\\d\\d"));
		for (int id : new int[] { R.id.window_tv_speed, R.id.window_tv_cyclometer, R.id.window_tv_timer })
			assertTrue(inside(w, id));
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
		int x = p.x, y = p.y;
		touch(w, MotionEvent.ACTION_DOWN, 10, 10);
		// The drag moves the touch by 50 right and 100 down.
		touch(w, MotionEvent.ACTION_MOVE, 60, 110);
		touch(w, MotionEvent.ACTION_UP, 60, 110);
		// A down and up without a move counts as a tap.
		touch(w, MotionEvent.ACTION_DOWN, 5, 5);
		touch(w, MotionEvent.ACTION_UP, 5, 5);
		// The stored position is the old one moved by the drag.
		assertEquals(x + 50, TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWX, -1));
		assertEquals(y + 100, TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWY, -1));
		assertEquals(AndroidTacho.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Started alone from its launcher entry it starts the tracking service; closed from its notification it stops it again. */
	@Test
	public void fromTheLauncher() {
		Device device = new Device();
		device.open(TachoWindowActivity.class);
		drive(device, 0, 0, 2);
		View w = window(device);
		assertEquals("50", text(w, R.id.window_tv_speed));
		int x = ((WindowManager.LayoutParams) w.getLayoutParams()).x;
		Notification n = shadowOf(device.running(TachoWindow.class)).getLastForegroundNotification();
		// Sends the notification's own content intent, the one that closes the popup.
		device.app.startService(shadowOf(n.contentIntent).getSavedIntent());
		device.services();
		assertNull(device.running(TachoManagerService.class));
		// The unmoved x is stored when the popup closes, even without a drag.
		assertEquals(x, TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWX, -1));
	}
}
