// Stand-in for the AdMob SDK's AdView: no ad network here; loadAd reports that no ad came.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	/**
	 * Unlike AdMob's AdView, this one reads no ad unit ID or ad size from the layout attributes.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers on the main thread, as an ad network would, that no ad is to be had.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		});
	}

	public void stopLoading() {
	}
}
