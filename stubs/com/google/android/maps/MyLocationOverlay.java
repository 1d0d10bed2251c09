// Stand-in for Google Maps v1's MyLocationOverlay: follows the device's GPS through its LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * This overlay draws nothing, since draw is not overridden, whereas Maps v1 draws a marker at the
 * fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private GeoPoint myLocation;
	private Runnable onFirstFix;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableMyLocation() {
		// Only GPS updates are asked for here, while Maps v1 also listens to the network provider.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		enabled = true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable now when there is a fix, else on the first one.
	 */
	public void runOnFirstFix(Runnable runnable) {
		if (myLocation != null)
			runnable.run();
		else
			onFirstFix = runnable;
	}

	public void enableCompass() {
	}

	public void disableCompass() {
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		if (onFirstFix != null) {
			Runnable r = onFirstFix;
			onFirstFix = null;
			r.run();
		}
		mapView.postInvalidate();
	}
}
