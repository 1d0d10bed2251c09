/*
 * Base class for map screens that depend on the tacho service. onCreate fetches the shared
 * TachoManager and applies its display-lock orientation; onResume binds TachoManagerService and
 * onPause unbinds it. When the binding arrives, the connection gives the service two runnables and
 * this activity's Handler, then calls serviceConnected() for subclasses to load their data. The
 * runnables call refreshLocation() and refreshSatStatus(), which is how subclasses receive
 * location and GPS-status updates.
 */
package de.zalsalin.android.tacho.maps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.HelpActivity;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.service.TachoManagerServiceListener;

public abstract class MapActivity extends org.mapsforge.android.maps.MapActivity implements TachoManagerServiceListener{
	
	protected Intent                      					serviceIntent;
	/**
	 * Created while the activity is constructed, so it is tied to that thread's looper. It is
	 * handed to the service as the callback handler.
	 */
	protected final Handler 								messageHandler = new Handler();
	/**
	 * Null until the first connection, so subclasses should use it only from serviceConnected()
	 * onward.
	 */
	protected TachoManagerService.TachoManagerBinder 		tachoService;
	protected TachoManager           	 					manager;
	protected Resources										resources;
	
	static final String TAG = "AndroidTacho";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.manager = TachoManager.getManager(this);
		this.resources = this.getResources();
		this.serviceIntent = new Intent(getApplicationContext(), TachoManagerService.class);
		//Set the orientation, based on the display lock setting
		switch (manager.getDisplayLock()){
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
	protected void onResume(){
		super.onResume();
		// BIND_AUTO_CREATE is not set, so this binding does not start the service; it connects
		// only to a service that is already running. A failed bind is logged and nothing else
		// happens.
		if (!bindService(serviceIntent, mServiceConnection, Context.BIND_NOT_FOREGROUND)) {
			Log.e(TAG, "TachoActivity: Service not bind!");
		} else Log.d(TAG, "TachoActivity: Service bind!");
	}

	@Override
	protected void onPause(){
		super.onPause();
		// unbindService throws when nothing is bound, e.g. after a failed bind in onResume. The
		// catch keeps onPause from crashing in that case.
		try{
			Log.d(TAG, "TachoActivity: unbind Service");
			this.unbindService(mServiceConnection);
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
		
	/**
	 * Empty default for the listener callback, so subclasses only override it when needed.
	 */
	@Override
	public void refreshViewStatus(){}
	
	/**
	 * Runs on every successful bind, so callbacks are registered again after each resume before
	 * subclasses are notified.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			tachoService = (TachoManagerService.TachoManagerBinder) service;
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
	
	/**
	 * Option menu callback methods
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	/**
	 * Handles the main-view and help items; anything else goes to the mapsforge base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.mi_mainview:
				Intent i = new Intent(getApplicationContext(), AndroidTacho.class);	
				startActivity(i);
				break;	
			case R.id.mi_help:
				i = new Intent(getApplicationContext(), HelpActivity.class);	
				startActivity(i);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Inner classes, so run() calls whichever override the concrete activity provides.
	 */
	public class runnableGpsStatus implements Runnable {
		public void run(){
			refreshSatStatus();
		}
	}
	
	public class runnableLocation implements Runnable{
		public void run(){
			refreshLocation();
		}
	}
}
