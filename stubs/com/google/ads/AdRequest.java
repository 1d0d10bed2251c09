// Stand-in for the AdMob SDK's AdRequest: takes what the app sets and sends it nowhere.
package com.google.ads;

import android.location.Location;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	public void setLocation(Location location) {
	}

	public void addTestDevice(String device) {
	}
}
