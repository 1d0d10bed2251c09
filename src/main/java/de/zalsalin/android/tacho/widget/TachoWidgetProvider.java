package de.zalsalin.android.tacho.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.service.TachoService;

/**
 * A tap on any widget toggles TachoService. A full wake lock is held while the service runs.
 */
public class TachoWidgetProvider extends AppWidgetProvider {

	/**Store Aktion*/
	public static String WIDGET_ACTION = "de.zalsalin.android.WIDGET_ACTION";

	/**Store Laufstatus des TachoService*/
	public static boolean run = false;

	/**Store KeepTach Wakelock (static, da jeder Broadcast eine neue Instanz erzeugt)*/
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Methode wird beim Empfangen der Broad Cast ausgefuehrt
	 *
	 * @param context - Context
	 * @param intent - empfangener Intent
	  */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.d("Tacho-Widget", "onReceive(): action=" + action);

		if (action.equals(WIDGET_ACTION)) {
			// Get the widget id
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.d("Tacho-Widget", "onReceive(): widgetId=" + widgetId);

			// INVALID_APPWIDGET_ID is the default for a missing id extra. Such broadcasts toggle
			// nothing.
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				if (run) stopService(context);
				else startService(context, widgetId);

				// run is static and shared by all widgets, so one tap anywhere flips the single
				// service. It is not stored, so a new process starts with false.
				run = !run;
			}
		}
		else super.onReceive(context, intent);
	}

	/**
	 * Startet den TachoService und WakeLock
	 * @param context - Context
	 * @param widgetId - WidgetId zum starten von TachoService
	 */
	private void startService(Context context, int widgetId) {

		Log.d("Tacho-Widget", "startService()");

		// Start the tracking service
		Intent intent = new Intent(context, TachoService.class);
		// Add the widget id as extra
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// URL for track service
		Uri data = Uri.withAppendedPath(Uri.parse("tachoservice://widget/id/#"+widgetId), String.valueOf(widgetId));
		intent.setData(data);
		context.startService(intent);

		// Let the screen turn on with tacho is run
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Every start replaces the static reference with a new, acquired lock. FULL_WAKE_LOCK
		// keeps the screen on while the tacho runs.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "de.zalsalin.android.tacho.AndroidTacho");
		wakeLock.acquire();
	}

	/**
	 * Beendet den TachoService und die Aktivitaet
	 * @param context - Context
	 */
	private void stopService(Context context) {

		Log.d("Tacho-Widget", "stopService()");

		// Stop the tracking service
		Intent intent = new Intent(context, TachoService.class);
		context.stopService(intent);

		// Let screen turn off
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Setzt fuer jedes Widget die Klick-Aktion
	 * @param context - Context
	 * @param appWidgetManager - AppWidgetManager
	 * @param appWidgetIds - AppWidgetId
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Log.d("Tacho-Widget", "onUpdate()");
		
		for (int i=0; i<appWidgetIds.length; i++) {
			int widgetId = appWidgetIds[i];
			Log.d("Tacho-Widget", "onUpdate(): widgetId=" + widgetId);
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			setClickIntent(context, updateViews, widgetId);
			
			// Replaces this widget's whole view, so every click target must be set here.
			appWidgetManager.updateAppWidget(widgetId, updateViews);
		}
	}

	/**
	 * Setzt die Klick-Aktion auf jedes Ziel der Widget-Views (auch auf die, die TachoService sendet)
	 * @param context - Context
	 * @param updateViews - die Views des Widgets
	 * @param widgetId - AppWidgetId
	 */
	public static void setClickIntent(Context context, RemoteViews updateViews, int widgetId) {
		// Click action
		Intent intent = new Intent();
		intent.setAction(WIDGET_ACTION);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Uri data = Uri.withAppendedPath(Uri.parse("tacho://widget/id/#click"), String.valueOf(widgetId));
		intent.setData(data);
		// Request code and flags are both 0. Only the data URI carrying the widget id makes
		// each intent differ, because extras are ignored when PendingIntents are matched.
		// Without it, every widget would reuse the first widget's PendingIntent and its id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		updateViews.setOnClickPendingIntent(R.id.widget_tv_unit, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_n1, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_n2, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_n3, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_tv_unit, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_im_sat, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.widget_frame, pendingIntent);
	}

	/**
	 * Beim Deaktivieren des WIDGETS wird der TachoService beendet
	 * @param context - Context
	 */
	@Override
	public void onDisabled(Context context) {
		// Called when the last widget is removed. It stops the service and releases any held lock.
		stopService(context);
		run = false;
	}
}
