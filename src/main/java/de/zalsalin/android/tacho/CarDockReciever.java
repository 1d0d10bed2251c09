/*
 * Handles the exit-car-mode broadcast: when the auto car-dock-off setting is on, it raises
 * TachoManager.quitApp and brings AndroidTacho to the front. Broadcasts with other actions, or
 * with the setting off, change nothing.
 */
package de.zalsalin.android.tacho;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zalsalin.android.tacho.data.TachoManager;

public class CarDockReciever extends BroadcastReceiver {

    public static final String ACTION_EXIT_CAR_MODE = "android.app.action.EXIT_CAR_MODE";

    @Override
    public void onReceive(final Context context, final Intent intent) {
	Log.d("AndroidTacho",
		"CarDockReciever onReceive(Context context, Intent intent)");
	Context appContext = context.getApplicationContext();

	if (intent.getAction().equals(ACTION_EXIT_CAR_MODE)) {
	    TachoManager manager = TachoManager.getManager(appContext);
	    if (manager.getBooleanProperty(TachoManager.KEY_AUTOCARDOCKOFF)) {
		TachoManager.quitApp = true;
		// start the Tacho
		Intent si = new Intent(appContext, AndroidTacho.class);
		// NEW_TASK is required because the activity is started from a receiver's application
		// context, not from an activity.
		si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(si);
	    }
	}

    }

}
