/*
 * Opens the main screen with automatic altitude calibration off and fixed altitude values, then
 * goes to GpsStatus through the satellite button. Device then sends nine satellites, seven of them
 * used, and one fix. The screen's table rows and text views are read and compared. The second test
 * disables the GPS provider before the main screen opens, accepts the dialog with the
 * str_gpsoffmessage text, and checks that both that dialog and the satellite button start the
 * location source settings.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.TachoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The GPS status screen, reached by the main screen's satellite button. */
@RunWith(RobolectricTestRunner.class)
public class GpsStatusTest {
	private final Device device = new Device();

	/** One SNR bar per satellite (green when used in the fix), accuracy, coordinates, altitude calibrated (raw). */
	@Test
	public void satellitesAndPosition() throws Exception {
		AndroidTacho main = device.open(AndroidTacho.class);
		TachoManager manager = TachoManager.getManager();
		// Automatic calibration is switched off so the calibrated value set here stays; raw 100
		// with calibration 90 shows as "90 (100) m" below.
		manager.setBooleanProperty(TachoManager.KEY_AUTOCALALTITUDE, false);
		manager.setRawAltitude(100);
		manager.setGpsCal(90);
		main.findViewById(R.id.bu_main_sat).performClick();
		GpsStatus status = device.next(main);
		// Before any satellite status arrives, the count reads "?/?".
		assertEquals("?/?", text(status, R.id.tv_gps_sats));
		device.satellites(9, 7);
		// Latitude 52.5 is 52°30' N; longitude -13.25 is 13°15', with the minus sign shown as W.
		device.fix(52.5, -13.25, 0);
		TableLayout bars = status.findViewById(R.id.layout_gps);
		assertEquals(9, bars.getChildCount());
		GpsSnrView first = (GpsSnrView) ((TableRow) bars.getChildAt(0)).getChildAt(1);
		GpsSnrView last = (GpsSnrView) ((TableRow) bars.getChildAt(8)).getChildAt(1);
		// A row's first child holds the satellite number, and its SNR bar carries cn0 from
		// Device.satellites. The first row is svid 1 with 20 and is used; the ninth is svid 9 with
		// 28 and is unused, since only the first seven are.
		assertEquals("1 20 true, 9 28 false", text(bars.getChildAt(0)) + " " + first.snr + " " + first.fix + ", "
				+ text(bars.getChildAt(8)) + " " + last.snr + " " + last.fix);
		// Reads as used/seen.
		assertEquals("7/9", text(status, R.id.tv_gps_sats));
		assertEquals("5m", text(status, R.id.tv_gps_accuracy));
		assertEquals("52°30'0.0\" N 13°15'0.0\" W", text(status, R.id.tv_gps_latitude) + " "
				+ text(status, R.id.tv_gps_dlatitude) + " " + text(status, R.id.tv_gps_longitude) + " "
				+ text(status, R.id.tv_gps_dlongitude));
		assertEquals("90 (100) m", text(status, R.id.tv_gps_altitude) + " " + text(status, R.id.tv_gps_daltitude));
	}

	/** GPS off: the start offers the location settings, and the satellite button opens them. */
	@Test
	public void gpsOffOpensLocationSettings() {
		shadowOf(device.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AndroidTacho main = device.open(AndroidTacho.class);
		// Other dialogs may also be shown at start, so the GPS one is found by its message.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (main.getString(R.string.str_gpsoffmessage).equals(shadowOf((AlertDialog) d).getMessage().toString()))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		main.findViewById(R.id.bu_main_sat).performClick();
		// With GPS still off, the satellite button leads to the settings rather than to GpsStatus.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(android.view.View v) {
		// A table row holds its label as its first child, so the text is read from there.
		return ((TextView) (v instanceof TableRow ? ((TableRow) v).getChildAt(0) : v)).getText().toString();
	}
}
