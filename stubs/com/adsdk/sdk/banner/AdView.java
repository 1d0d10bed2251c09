// Stand-in for the MobFox SDK's banner AdView: no ad network here; loadNextAd finds no ad.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdListener;

public class AdView extends FrameLayout {
	private AdListener listener;

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadNextAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.noAdFound();
		});
	}

	public void pause() {
	}
}
