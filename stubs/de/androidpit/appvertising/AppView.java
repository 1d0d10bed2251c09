// Stand-in for the AndroidPIT appvertising AppView: no ad network here; loadApp reports no app.
package de.androidpit.appvertising;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AppView extends FrameLayout {
	public enum ErrorCode {
		NO_APP
	}

	private AppvertisingListener listener;

	public AppView(Context context, boolean option, String appId, int mode) {
		super(context);
	}

	public void setAppNameColor(int color) {
	}

	public void setAppDescriptionColor(int color) {
	}

	public void setAppvertisingListener(AppvertisingListener listener) {
		this.listener = listener;
	}

	public void loadApp() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onFailedToReceiveApp(ErrorCode.NO_APP);
		});
	}
}
