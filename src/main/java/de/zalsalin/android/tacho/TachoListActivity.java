/*
 * Base class for list screens that binds to TachoManagerService while visible and passes the
 * service's location and GPS-status callbacks on to subclass refresh methods. onCreate gets the
 * shared TachoManager, registers this screen with it and applies the stored orientation lock.
 * onResume binds the service, shows a one-time hint, and shows, hides or removes the ad view
 * according to the ad-free flag. onPause unbinds and onDestroy unregisters from the manager. When
 * the binding connects, the service gets two Runnables and this screen's Handler, and then
 * serviceConnected() is called; that method and the refresh methods come from
 * TachoManagerServiceListener and are left to subclasses.
 */
package de.zalsalin.android.tacho;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.service.TachoManagerServiceListener;

public abstract class TachoListActivity extends ListActivity implements
		TachoManagerServiceListener {
	static final String TAG = "AndroidTacho";

	/**
	 * Assigned by subclasses. onResume toggles its visibility, and when masterLayout is also set
	 * and ads are off it removes the view and nulls this field, so later resumes skip it.
	 */
	protected AdView adView;

	protected TachoManager manager;
	private Intent serviceIntent;
	protected TachoManagerService.TachoManagerBinder tachoService;
	/**
	 * Subclasses assign their root view here so onResume can apply the stored background and take
	 * the ad view out of the layout.
	 */
	protected ViewGroup masterLayout;

	/**
	 * A no-argument Handler belongs to the thread that builds the activity, which is the main
	 * thread; it is handed to the service together with the two runnables below.
	 */
	private final Handler messageHandler = new Handler();

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder bndService) {
			// The setters run before serviceConnected(), so a subclass sees a binder that already
			// holds its callbacks and handler.
			tachoService = (TachoManagerService.TachoManagerBinder) bndService;
			tachoService.setRunnableLocation(new runnableLocation());
			tachoService.setRunnableGpsStatus(new runnableGpsStatus());
			tachoService.setActivityCallbackHandler(messageHandler);
			Log.d(TAG, "TachoListActivity.onServiceConnected()");
			serviceConnected();
		}

		// tachoService is not cleared here, so after an unexpected disconnect it still refers to
		// the old binder.
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);
		manager.registerAvtivity(this);
		serviceIntent = new Intent(this, TachoManagerService.class);

		// Set ScreenLock
		switch (manager.getDisplayLock()) {
		// Any other stored lock value leaves the requested orientation unchanged.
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
		String cl = this.getLocalClassName();
		// getLocalClassName gives the name relative to the package, so these three subclasses bind
		// through the application context. onPause must unbind through the same context, which is
		// why it repeats this exact check.
		if (cl.equals("RecordList") || cl.equals("LocationListActivity")
				|| cl.equals("DailyOdometerListActivity") ) {
			this.getApplicationContext().bindService(serviceIntent, mServiceConnection,
					Context.BIND_NOT_FOREGROUND);
		} else {
			this.bindService(serviceIntent, mServiceConnection,
					Context.BIND_NOT_FOREGROUND);
		}
		// Runs on every resume, but each hint dialog appears only once because of its stored flag.
		this.checkInfos();
		if (adView != null) {
			if (manager.isAdFree()) {
				adView.setVisibility(View.INVISIBLE);
			} else {
				adView.setVisibility(View.VISIBLE);
			}
		}

		// The ad view is removed only here, so without masterLayout an ad-free screen just hides
		// it.
		if (masterLayout != null) {
			masterLayout.setBackgroundResource(manager.getBackgrund());
			if (adView != null) {
				if (manager.isAdFree()) {
					masterLayout.removeView(adView);
					adView = null;
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any exception from unbinding, for example when the connection is not registered with the
		// context used, is logged and swallowed so the pause still completes.
		try {
			String cl = this.getLocalClassName();
			if (cl.equals("RecordList") || cl.equals("LocationListActivity")
					|| cl.equals("DailyOdometerListActivity")) {
				this.getApplicationContext().unbindService(mServiceConnection);
			} else {
				this.unbindService(mServiceConnection);
			}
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
			// DailyOdometerListActivity binds like these two but gets no hint.
			if (cl.equals("RecordList") || cl.equals("LocationListActivity")) {
				infoRecordList();
			}
		} catch (Exception e) {
			Log.e(this.getLocalClassName(), e.getMessage(), e);
		}
	}

	private void infoRecordList() throws Exception {
		final String key = "infocodeRecordList";
		// getInt returns -1 when the key is missing. On the first resume the value 2 is written
		// and committed and the dialog is shown, so later resumes skip it. Both screens share this
		// key, so whichever resumes first uses up the hint for both.
		int storeIc = TachoManager.preferences.getInt(key, -1);
		if (storeIc != 2) {
			TachoManager.preferencesEditor.putInt(key, 2);
			TachoManager.preferencesEditor.commit();
			showMessageDialog(getString(R.string.str_note), R.string.info_recordlist);
		}

	}

	private void showMessageDialog(String title, int text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the OK button closes the dialog.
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
		// Items not handled here go to the superclass, and its result is returned.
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
	 * Given to the service in onServiceConnected; running it calls the subclass's refreshLocation
	 * on this activity.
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
