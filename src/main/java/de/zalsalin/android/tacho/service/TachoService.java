/*
 * Turns GPS fixes into the widget's three-digit speed display. The first onStartCommand registers
 * this service for GPS updates at the manager's interval, and every later start only records the
 * widget id and repaints it. Each fix or provider change goes through update, which rebuilds the
 * whole RemoteViews and pushes it to that one widget. onDestroy unregisters the listener, so
 * updates flow only between the first start and destroy.
 */
package de.zalsalin.android.tacho.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.widget.TachoWidgetProvider;

/**
 * Started by TachoWidgetProvider: follows the GPS fixes and shows the speed, its unit and the
 * fix state in the widget until it is stopped.
 */
public class TachoService extends Service implements LocationListener {

	/**
	 * Indexed by digit value, so DIGITS[7] is the seven; update relies on this 0..9 order.
	 */
	private static final int[] DIGITS = { R.drawable.n_0_s, R.drawable.n_1f_s, R.drawable.n_2_s,
			R.drawable.n_3_s, R.drawable.n_4_s, R.drawable.n_5_s, R.drawable.n_6_s, R.drawable.n_7_s,
			R.drawable.n_8_s, R.drawable.n_9_s };

	private TachoManager manager;
	private LocationManager locationManager;
	private int widgetId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Becomes 0 when the intent carries no id, and each start overwrites it, so only the most
		// recently started widget is repainted.
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// locationManager serves as the first-start flag, so repeated starts never register a
		// second listener; manager must be set here before update reads str_unit.
		if (locationManager == null) {
			manager = TachoManager.getManager(this);
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// A minimum distance of 0 means fixes arrive by time alone, every
			// manager.gpsintervall.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, manager.gpsintervall, 0, this);
		}
		// Shows 0 at once, with the icon chosen by whether GPS is enabled, before any fix arrives.
		update(0, locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? R.drawable.satellite_w_sw : R.drawable.satellite_x);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) locationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Shows the speed (0..999, leading zeros blank) and the fix state icon in the widget.
	 */
	private void update(int speed, int satIcon) {
		// Clamps to 0..999 so no digit can index past DIGITS; for example 1234 shows as 999 and -5
		// as 0.
		speed = Math.min(999, Math.max(0, speed));
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
		// Traced: 47 gives blank, DIGITS[4], DIGITS[7]; 105 gives DIGITS[1], DIGITS[0], DIGITS[5],
		// because the tens place is blanked only below 10.
		views.setImageViewResource(R.id.widget_n1, speed < 100 ? R.drawable.n_empty : DIGITS[speed / 100]);
		views.setImageViewResource(R.id.widget_n2, speed < 10 ? R.drawable.n_empty : DIGITS[speed / 10 % 10]);
		views.setImageViewResource(R.id.widget_n3, DIGITS[speed % 10]);
		views.setTextViewText(R.id.widget_tv_unit, manager.str_unit);
		views.setImageViewResource(R.id.widget_im_sat, satIcon);
		// These views replace the whole widget, so they carry the click action too.
		TachoWidgetProvider.setClickIntent(this, views, widgetId);
		AppWidgetManager.getInstance(this).updateAppWidget(widgetId, views);
	}

	@Override
	public void onLocationChanged(Location location) {
		// getSpeed is in metres per second, scaled by manager.corr and rounded; an accuracy within
		// MINIMALACCURACCY picks satellite_w, and a coarser fix keeps satellite_w_sw.
		update(Math.round(location.getSpeed() * manager.corr),
				location.getAccuracy() <= TachoManager.MINIMALACCURACCY ? R.drawable.satellite_w
						: R.drawable.satellite_w_sw);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The speed drops to 0 whenever the provider is switched off or back on.
		update(0, R.drawable.satellite_x);
	}

	@Override
	public void onProviderEnabled(String provider) {
		update(0, R.drawable.satellite_w_sw);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
