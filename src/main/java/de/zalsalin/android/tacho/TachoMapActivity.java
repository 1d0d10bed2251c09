/*
 * Base class for map screens with the same service wiring as the list base: it binds
 * TachoManagerService on resume and unbinds on pause, always through the activity itself, and logs
 * whether bindService succeeded. onCreate gets the shared TachoManager, registers with it, caches
 * Resources and applies the stored orientation lock. When connected, the binder receives a
 * location Runnable, a GPS-status Runnable and this Handler, and then serviceConnected() is
 * called; the refresh methods come from TachoManagerServiceListener and are left to subclasses. A
 * one-time hint dialog is shown only for the subclass whose local class name is "_MapActivity".
 */
package de.zalsalin.android.tacho;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.service.TachoManagerServiceListener;

public abstract class TachoMapActivity extends com.google.android.maps.MapActivity
		implements TachoManagerServiceListener {

	final static String TAG = "AndroidTacho";

	public final static String KEY_VERSIONCODE = "versioncode";
	public final static String KEY_INFOCODE = "infocode";
	public final static int INFOCODE = 1;

	protected Intent serviceIntent;
	protected TachoManagerService.TachoManagerBinder tachoService;
	/**
	 * Filled in onCreate for subclasses; it is null before that.
	 */
	protected Resources resources;

	/**
	 * Created on the thread that builds the activity and handed to the service once the binding
	 * connects.
	 */
	protected final Handler messageHandler = new Handler();

	protected ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder bndService) {

			// The callbacks are installed before serviceConnected(), so a subclass can use
			// tachoService straight away.
			tachoService = (TachoManagerService.TachoManagerBinder) bndService;
			tachoService.setRunnableLocation(new runnableLocation());
			tachoService.setRunnableGpsStatus(new runnableGpsStatus());
			tachoService.setActivityCallbackHandler(messageHandler);
			Log.d(TAG, "TachoActivity.ServiceConnection.onServiceConnected()");

			serviceConnected();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "TachoActivity.ServiceConnection.onServiceDisconnected()");
		}
	};

	protected TachoManager manager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);
		manager.registerAvtivity(this);
		resources = getResources();
		serviceIntent = new Intent(this, TachoManagerService.class);

		// Set ScreenLock
		switch (manager.getDisplayLock()) {
		// A stored lock value outside these three cases leaves the orientation as it is.
		case TachoManager.DISPLAY_AUTOROTATE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case TachoManager.DISPLAY_LOCKPORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case TachoManager.DISPLAY_LOCKLANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// bindService returns false when the service cannot be bound. That case is only logged,
		// and checkInfos still runs.
		if (!this.bindService(serviceIntent, mServiceConnection,
				Context.BIND_NOT_FOREGROUND)) {
			Log.e(TAG, "TachoActivity: Service not bind!");
		} else {
			Log.d(TAG, "TachoActivity: Service bind!");
		}
		this.checkInfos();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Unbinds even when the bind in onResume failed; the exception that follows is logged
		// rather than thrown.
		try {
			Log.d(TAG, "TachoActivity: unbind Service");
			this.unbindService(mServiceConnection);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			manager.unregisterAvtivity(this);
		}
	}

	protected void checkInfos() {
		try {
			String cl = this.getLocalClassName();
			// Only a subclass whose package-relative name is exactly "_MapActivity" gets a hint.
			if (cl.equals("_MapActivity")) {
				infoMapActivity();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void infoMapActivity() {
		final String key = "infocode_MapActivity";
		// This key is separate from the list-screen key. A missing value reads as -1, so the first
		// resume stores 2 and shows the record-details text once.
		int storeIc = TachoManager.preferences.getInt(key, -1);
		if (storeIc != 2) {
			TachoManager.preferencesEditor.putInt(key, 2);
			TachoManager.preferencesEditor.commit();
			showMessageDialog(getString(R.string.str_note), R.string.info_recorddetails);
		}
	}

	private void showMessageDialog(String title, int text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) leaves the OK button as the only way to close the dialog.
		builder.setTitle(title).setMessage(text).setCancelable(false).setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.mi_mainview:
			intent = new Intent(this, de.zalsalin.android.tacho.AndroidTacho.class);
			startActivity(intent);
			break;
		case R.id.mi_help:
			intent = new Intent(this, de.zalsalin.android.tacho.HelpActivity.class);
			startActivity(intent);
			break;
		// Menu items not handled here go to the superclass, and its result is returned.
		default:
			value = super.onOptionsItemSelected(item);
		}
		return value;
	}

	/**
	 * Empty default that subclasses may override.
	 */
	public void refreshViewStatus() {
	}

	/**
	 * Passed to the binder in onServiceConnected; running it calls refreshLocation on this
	 * activity.
	 */
	public class runnableLocation implements Runnable {
		public void run() {
			refreshLocation();
		}
	}

	public class runnableGpsStatus implements Runnable {
		public void run() {
			refreshSatStatus();
		}
	}
}
