/*
 * Drives the anchor guard through a whole run on a simulated device. The test stores the current
 * fix as anchor, sets a 30 m radius and starts watching. Fixes fed through Device.fix then check
 * two things. The alarm dialog, the looping bell and the notification appear only once the drift
 * passes the radius. Stopping the alarm ends all three and switches the guard off.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The anchor guard, opened from the main screen's options page. */
@RunWith(RobolectricTestRunner.class)
public class AnchorGuardTest {
	private final Device device = new Device();

	@Test
	public void driftingOffSoundsTheAlarmUntilStopped() {
		List<MediaPlayer> sounds = new ArrayList<>();
		// Records every MediaPlayer the app creates so the bell can be inspected later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		AndroidTacho main = device.open(AndroidTacho.class);
		// A fix must exist before Set, since the 22 m and 44 m distances below are measured from
		// this point.
		device.fix(54, 10, 0);
		main.findViewById(R.id.options_bu_anchorguard).performClick();
		AnchorGuard guard = device.next(main);
		guard.findViewById(R.id.anchor_bu_set).performClick();
		((EditText) guard.findViewById(R.id.ed_distance)).setText("30");
		CompoundButton start = guard.findViewById(R.id.anchor_bu_start);
		start.performClick();
		// 0.0002 degrees of latitude is about 22 m, inside the 30 m radius, so neither alarm nor
		// notification may appear yet.
		device.fix(54.0002, 10, 0); // 22 m off
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogAnchorAlarm);
		assertFalse(anchorNotification());

		// 44 m exceeds 30 m, so the latest dialog must now be the alarm.
		device.fix(54.0004, 10, 0); // 44 m off
		Dialog alarm = ShadowDialog.getLatestDialog();
		assertTrue(alarm instanceof DialogAnchorAlarm && alarm.isShowing());
		assertTrue(anchorNotification());
		// The most recently created player is taken as the bell.
		MediaPlayer bell = sounds.get(sounds.size() - 1);
		assertEquals(R.raw.alarmbell, shadowOf(bell).getSourceResId());
		assertTrue(bell.isPlaying() && bell.isLooping());

		alarm.findViewById(R.id.bu_stop_alarm).performClick();
		// Stopping also unchecks Start, so the guard itself is off.
		assertFalse(alarm.isShowing() || start.isChecked() || anchorNotification());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
		// About 111 m off, yet nothing reappears, showing the guard stays off after the stop.
		device.fix(54.001, 10, 0);
		assertFalse(alarm.isShowing() || anchorNotification());
	}

	/** Whether a notification that opens AnchorGuard is shown. */
	private boolean anchorNotification() {
		// Matches by the target class of each notification's content intent, not by id or text.
		for (Notification n : shadowOf(device.app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (AnchorGuard.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()))
				return true;
		return false;
	}
}
