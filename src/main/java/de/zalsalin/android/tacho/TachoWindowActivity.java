/*
 * Activity with no layout that opens the floating TachoWindow and then finishes. If POPUPSTART is
 * already set it finishes at once. Otherwise it creates the shared manager, starts
 * TachoManagerService itself only when TACHOSTART is false, and marks the popup as the service's
 * starter so that TachoWindow.onClose stops the service later. It then shows the window by
 * WINDOW_ID.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;

import wei.mark.standout.StandOutWindow;

public class TachoWindowActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		if (TachoManager.POPUPSTART) {
			// Popupwindow wird geschlossen!
			this.finish();
		} else {
			// Davor den Manager initialisieren!
			TachoManager.getManager(this);

			if (!TachoManager.TACHOSTART) {
				// Nur setzen, wenn der Service nicht bereits laeuft
				TachoManager.POPUPSTART = true;

				//Service Starten
				Intent serviceIntent = new Intent(this, TachoManagerService.class);
				this.startService(serviceIntent);
			}
			StandOutWindow.show(this.getApplicationContext(),
					TachoWindow.class, TachoWindow.WINDOW_ID);

			this.finish();
		}
	}
}
