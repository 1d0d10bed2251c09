/*
 * Floating StandOut window that shows speed, trip distance and timer strings taken from
 * TachoManagerService. getParams reads the stored position and text size and works out the window
 * size by measuring text; createAndAttachView inflates the layout and applies the font and the
 * sizes getParams stored in fields. onShow takes a wake lock and binds the service. onClose
 * releases the lock, saves the window position, and stops the service if the popup was the one
 * that started it. While bound, both service runnables and serviceConnected end in
 * refreshLocation, which copies three strings from the binder into the text views.
 */
package de.zalsalin.android.tacho;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.service.TachoManagerServiceListener;

import wei.mark.standout.StandOutWindow;

public class TachoWindow extends StandOutWindow implements TachoManagerServiceListener {
	/**
	 * TachoWindowActivity shows the window under this id, and the notification's close intent uses
	 * the same id.
	 */
	public static final int WINDOW_ID = 2001;

	protected TachoManager manager;

	private TextView tv_speed;
	private TextView tv_timer;
	private TextView tv_cyclometer;
	private FrameLayout layout;

	private Intent serviceIntent;
	protected TachoManagerService.TachoManagerBinder tachoService;

	private final Handler messageHandler = new Handler();

	/**
	 * Both sizes are in sp and are assigned only in getParams; until then they are 0.
	 */
	private int speedTextSize;
	private int smallTextSize;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder bndService) {
			// Callbacks and the handler are installed before serviceConnected() fills the views
			// for the first time.
			tachoService = (TachoManagerService.TachoManagerBinder) bndService;
			tachoService.setRunnableLocation(new runnableLocation());
			tachoService.setRunnableGpsStatus(new runnableGpsStatus());
			tachoService.setActivityCallbackHandler(messageHandler);
			Log.d("AndroidTacho", "TachoWindow.onServiceConnected()");

			serviceConnected();
		}

		// tachoService stays set here, so unregisterService will still try to unbind later.
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		manager = TachoManager.getManager(this);
		serviceIntent = new Intent(this, TachoManagerService.class);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only if onClose has not already done so, because unregisterService checks
		// tachoService.
		this.unregisterService();
	}

	@Override
	protected String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	protected int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	@Override
	protected void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// attachToRoot is true, so the inflated views become children of frame and are looked up
		// through it.
		inflater.inflate(R.layout.tachowindow, frame, true);
		layout = frame;

		tv_speed = (TextView) layout.findViewById(R.id.window_tv_speed);
		tv_timer = (TextView) layout.findViewById(R.id.window_tv_timer);
		tv_cyclometer = (TextView) layout.findViewById(R.id.window_tv_cyclometer);

		Typeface font = Typeface.createFromAsset(getAssets(), "xdroid.ttf");
		tv_speed.setTypeface(font);
		tv_cyclometer.setTypeface(font);
		tv_timer.setTypeface(font);

		// These use the sizes computed in getParams; if getParams has not run yet they are 0.
		tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, speedTextSize);
		tv_timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
		tv_cyclometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);

	}

	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected boolean onShow(int id, Window window) {
		// The wake lock is held while the window is shown and released in onClose.
		manager.acquireWakeLock();
		bindService(serviceIntent, mServiceConnection, Context.BIND_NOT_FOREGROUND);
		return false;
	}

	@Override
	protected boolean onClose(int id, Window window) {
		manager.releaseWakeLock();
		LayoutParams params = window.getLayoutParams();
		// Saves the window's current position; getParams reads it back when the window is shown
		// next time.
		TachoManager.setIntegerProperty(TachoManager.KEY_WINDOWX, params.x);
		TachoManager.setIntegerProperty(TachoManager.KEY_WINDOWY, params.y);
		// POPUPSTART is true only when TachoWindowActivity started the service for the popup, so
		// closing the popup stops it. If the main app started the service, it keeps running.
		if (TachoManager.POPUPSTART) {
			stopService();
			TachoManager.clearManager();
		}
		this.unregisterService();
		// Cleared so that the next launch of TachoWindowActivity shows the window again instead of
		// finishing.
		TachoManager.POPUPSTART = false;
		return false;
	}

	private void stopService() {
		try {
			Log.d("AndroidTacho", "Stop TachoService from Popup");
			stopService(this.serviceIntent);
			TachoManager.clearManager();
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
	}

	/**
	 * The null check and reset make a second call, from onClose and then onDestroy, skip the
	 * unbind.
	 */
	private void unregisterService() {
		if (tachoService != null) {
			unbindService(mServiceConnection);
			tachoService = null;
		}
	}

	// without a stored position the window will be centered
	@Override
	protected LayoutParams getParams(int id, Window window) {

		// -1 is the default when no position has been saved yet.
		int x = TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWX, -1);
		int y = TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWY, -1);

		// Normalwert auf Center stellen!
		if (x < 0) {
			// Any negative stored coordinate, not only the -1 default, becomes Integer.MIN_VALUE.
			x = Integer.MIN_VALUE;
		}
		if (y < 0) {
			y = Integer.MIN_VALUE;
		}

		// Screen density converts the dp margins below into pixels.
		final float scale = getResources().getDisplayMetrics().density;

		// Benoetigt Font
		Typeface font = Typeface.createFromAsset(getAssets(), "xdroid.ttf");
		// Used only to measure text with the window font; it is never attached to a view.
		TextView tv = new TextView(getApplicationContext());
		tv.setTypeface(font);

		// SpeedView mit Window-Paramter getrennt

		speedTextSize = TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWTEXTSIZE, 60);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, speedTextSize);

		// getTextSize returns pixels. For example, at 60 sp, density 2 and font scale 1 this gives
		// 120 px + 8 px = 128 px.
		float speedHeight = tv.getTextSize() + (4 * scale);

		// Text Cyclo und Timer auf Basis der Schriftgroesse
		smallTextSize = Math.round(speedTextSize * 0.46666667f);
		// smallTextSize is the speed size times 0.46666667, rounded; the default of 60 gives 28.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);

		// Breite der der View auf 6 Ziffern inkl. Textabstand
		float timerWidth = tv.getPaint().measureText("55:55:55") + (6 * scale);

		// Gesamte Breite = 2x Timer
		int popupWidth = (int) (timerWidth * 2);

		// The width is twice the measured "55:55:55" at smallTextSize plus 6 dp; the height fits one
		// speed line.
		return new LayoutParams(id, popupWidth, (int) speedHeight, x, y);

	}

	@Override
	protected int getFlags(int id) {
		// The whole body can be dragged to move the window, and the window never takes input
		// focus.
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}

	@Override
	protected String getPersistentNotificationMessage(int id) {
		return getString(R.string.str_closewindow);
	}

	@Override
	protected String getPersistentNotificationTitle(int id) {
		return getAppName();
	}

	// tapping the notification closes the window
	@Override
	protected Intent getPersistentNotificationIntent(int id) {
		// Tapping the persistent notification sends StandOut's close intent for this window id.
		return StandOutWindow.getCloseIntent(this, TachoWindow.class, id);
	}

	/**
	 * Holds the previous touch action, so a tap counts only when ACTION_UP comes directly after
	 * ACTION_DOWN; a drag adds ACTION_MOVE events in between and does not count.
	 */
	private int lastMotionEventAction = -1;
	@Override
	protected boolean onTouchBody( int id, Window window, View view,
			MotionEvent event) {

		// Bei Single-Tap die Fenster schliessen und Programm starten
		if (event.getAction() == MotionEvent.ACTION_UP && lastMotionEventAction == MotionEvent.ACTION_DOWN) {
			// Programmstart!
			this.closeAll();
			// The flag is needed because the activity is started from a service context, which has
			// no task of its own.
			Intent intent = new Intent(this, AndroidTacho.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);

		}

		lastMotionEventAction = event.getAction();

		return false;
	}

	public void serviceConnected() {
		refreshLocation();
	}

	public void refreshLocation() {
		// tachoService is null before binding and after unbinding; in that case the views are left
		// unchanged.
		if (tachoService != null) {
			tv_speed.setText(tachoService.getSpeedString(true));
			tv_cyclometer.setText(tachoService.getMainCyclometerStringPopup());
			tv_timer.setText(tachoService.getTimerString());
		}
	}

	public void refreshSatStatus() {
		refreshLocation();
	}

	public void ttsStatusChanged() {
	}

	public void refreshViewStatus() {
	}

	/**
	 * Both runnables end in refreshLocation: this one goes through refreshSatStatus, and the other
	 * calls it directly.
	 */
	public class runnableLocation implements Runnable {
		@Override
		public void run() {
			refreshSatStatus();
		}
	}

	public class runnableGpsStatus implements Runnable {
		@Override
		public void run() {
			refreshLocation();
		}
	}
}
