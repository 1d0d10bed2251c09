// Stand-in for the MobFox SDK's AdManager (video ads): no ad network here; requestAd finds no ad, and a released manager tells its listener nothing.
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {
	private AdListener listener;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return false;
	}

	/**
	 * Does nothing in this stub, while the SDK shows the loaded video ad.
	 */
	public void showAd() {
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.noAdFound();
		});
	}

	public void release() {
		listener = null;
	}
}
