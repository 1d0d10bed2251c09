/*
 * Static factories for the app's AlertDialogs, custom toasts and notifications. Dialogs are
 * created but not shown, so callers call show() themselves. Each option dialog closes itself first
 * and then acts on the index the user picked. Failures are logged and shown through
 * getErrorDialog. The export dialog chains into getFileMessageDialog, whose Send button hands the
 * exported file to an email chooser. The only shared state is TAG.
 */
package de.zalsalin.android.tacho.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.LocationListActivity;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.RecordChart;
import de.zalsalin.android.tacho.RecordList;
import de.zalsalin.android.tacho.data.RecordData;
import de.zalsalin.android.tacho.service.TachoManagerService;

import java.io.File;

/**
 * Class to build several different kinds of dialogs
 */
public class DialogBuilder {
	/**
	 * Log tag used by the record dialog; the export dialog logs under "DialogBuilder" instead.
	 */
	static final String TAG = "AndroidTacho";
	
	/**
	 * Shows only the exception's message, with no title. Because the dialog is not cancelable,
	 * back or an outside tap won't dismiss it, and only the OK button closes it.
	 */
	public static AlertDialog getErrorDialog(final Context c, Exception ex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(ex.getMessage())
			.setIcon(R.drawable.mes_e)
			.setCancelable(false)
			.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		return builder.create();
	}
	
	/**
	 * Same as the exception form, but the caller supplies both the title and the text.
	 */
	public static AlertDialog getErrorDialog(final Context c, String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title)
			.setIcon(R.drawable.mes_e)
			.setMessage(message)
			.setCancelable(false)
			.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		return builder.create();		
	}
	
	/**
	 * Neutral dialog without the error icon; it can likewise be closed only through its OK button.
	 */
	public static AlertDialog getMessageDialog(final Context c, String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
			   .setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
				   }
			   });
		return builder.create();	
	}
	
	/**
	 * OK is placed as the negative button and Send as the neutral one. Send closes the dialog and
	 * builds an ACTION_SEND intent: the subject as given, a body of str_sendfromapp followed
	 * directly by the app name, and the file attached as a file URI. The chooser lets the user
	 * pick the sending app, which is why c must be able to start activities.
	 */
	public static AlertDialog getFileMessageDialog(final Context c, String message, String title, final String subject, final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		
		builder.setTitle(title)
			.setIcon(R.drawable.mes_d)
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setNeutralButton(R.string.str_send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					String content = c.getString(R.string.str_sendfromapp);
					String appName = c.getString(R.string.app_name);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, content + appName);
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				    emailIntent.setType("text/plain");
				    c.startActivity(Intent.createChooser(emailIntent, "Send mail"));
				}
			});		
		return builder.create();	
	}

	/**
	 * Same as the form above, except the body starts with uri and a blank line. For example, uri
	 * "U" gives "U\n\n" + str_sendfromapp + app name.
	 */
	public static AlertDialog getFileMessageDialog(final Context c, String message, String title, final String subject, final File file, final String uri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		
		builder.setTitle(title)
			.setIcon(R.drawable.mes_d)
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setNeutralButton(R.string.str_send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					String content = uri;
					content += "\n\n";
					content += c.getString(R.string.str_sendfromapp);
					String appName = c.getString(R.string.app_name);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, content + appName);
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				    emailIntent.setType("text/plain");
				    c.startActivity(Intent.createChooser(emailIntent, "Send mail"));
				}
			});		
		return builder.create();	
	}	
	
	/**
	 * Index 0 starts route recording and index 1 saves the current location, both through the
	 * bound service. The -1 means no item is preselected, so the first tap is the choice.
	 */
	public static AlertDialog getRecordDialog(final AndroidTacho a, 
											  final TachoManagerService.TachoManagerBinder tachoService) {
		final CharSequence[] items = { a.getString(R.string.str_route),
									   a.getString(R.string.str_location) };
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.str_recordoption)
			   .setIcon(R.drawable.mes_q)
		   	   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		   		   				public void onClick(DialogInterface dialog, int item) {
		   		   					// The list closes before the service call, so a failure's
		   		   					// error dialog is not stacked over it.
		   		   					dialog.cancel();
		   		   					switch ( item ) {
	   								case 0: {
	   									try {
	   										tachoService.startRecording();
	   										// The activity's buttons are refreshed only after
	   										// startRecording returns, so they never show a
	   										// recording that failed to start; saving a location
	   										// leaves them unchanged.
	   										a.setButtonStatus();
	   										Toast.makeText(a, R.string.str_starttracking, Toast.LENGTH_SHORT).show();
	   									} catch (Exception ex) {
	   										Log.e(DialogBuilder.TAG, ex.getMessage(), ex);
	   										DialogBuilder.getErrorDialog(a, ex).show();
	   									}
	   									break;
	   								}
	   								case 1: {
	   									try {
	   										tachoService.saveLocation();
	   										Toast.makeText(a, R.string.str_savecurrentlocation, Toast.LENGTH_SHORT).show();
	   									} catch ( Exception ex ) {
	   										Log.e(DialogBuilder.TAG, ex.getMessage(), ex);
	   										DialogBuilder.getErrorDialog(a, ex).show();
	   									}
	   									break;
	   								}
						   		}
		   							}
		   });
		return builder.create();		
	}
	
	/**
	 * Opens the route list for index 0 or the location list for index 1; the calling activity
	 * stays open.
	 */
	public static AlertDialog getRecordListDialog(final AndroidTacho a) {
		final CharSequence[] items = { a.getString(R.string.str_routes),
				   a.getString(R.string.str_locations) };
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.str_openoption)
			   .setIcon(R.drawable.mes_q)
		   	   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		   		   				public void onClick(DialogInterface dialog, int item) {
		   		   					dialog.cancel();
		   		   					switch ( item ) {
	   								case 0: {
	   									Intent i = new Intent(a, RecordList.class);
	   								    a.startActivity(i);	
	   									break;
	   								}
	   								case 1: {
	   									Intent i = new Intent(a, LocationListActivity.class);
	   								    a.startActivity(i);	
	   									break;
	   								}
						   		}
		   							}
		   });
		return builder.create();		
	}
	
	/**
	 * Exports the route routeId in the picked format (0 KML, 1 GPX, 2 CSV) through the service. On
	 * success it shows the file's canonical path in a getFileMessageDialog, whose Send button
	 * mails the file. Any exception, including one from getCanonicalPath, is logged and shown as
	 * an error dialog.
	 */
	public static AlertDialog getTrackExportDialog(final Activity a,
			  									   final TachoManagerService.TachoManagerBinder tachoService,
			  									   final long routeId) {
		final CharSequence[] items = { a.getString(R.string.str_kmlfile),
									   a.getString(R.string.str_gpxfile),
									   a.getString(R.string.str_csvfile)
									   };
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.str_exportformat_)
			   .setIcon(R.drawable.mes_q)
		   	   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		   		   				public void onClick(DialogInterface dialog, int item) {
		   		   					dialog.cancel();
		   		   					switch ( item ) {
	   								case 0: {
	   									try {
	   										File route = tachoService.exportRouteAsKml(routeId);
	   										// The message is a localized prefix plus the canonical
	   										// path, so the user sees where the file was saved.
	   										AlertDialog d = getFileMessageDialog(a, a.getString(R.string.str_exportgpxfile) + route.getCanonicalPath(), a.getString(R.string.str_filesaved), a.getString(R.string.str_myroute), route);
	   										d.show();
	   									} catch (Exception ex) {
	   										Log.e("DialogBuilder", ex.getMessage(), ex);
	   										DialogBuilder.getErrorDialog(a, ex).show();
	   									}
	   									break;
	   								}
	   								case 1:  {
	   									try {
	   										File route = tachoService.exportRouteAsGpx(routeId);
	   										AlertDialog d = getFileMessageDialog(a, a.getString(R.string.str_exportgpxfile) + route.getCanonicalPath(), a.getString(R.string.str_filesaved), a.getString(R.string.str_myroute), route);
	   										d.show();
	   									} catch (Exception ex) {
	   										Log.e("DialogBuilder", ex.getMessage(), ex);
	   										DialogBuilder.getErrorDialog(a, ex).show();
	   									}
	   									break;
	   								}
	   								case 2:  {
	   									try {
	   										File route = tachoService.exportRouteAsCsv(routeId);
	   										AlertDialog d = getFileMessageDialog(a, a.getString(R.string.str_exportgpxfile) + route.getCanonicalPath(), a.getString(R.string.str_filesaved), a.getString(R.string.str_myroute), route);
	   										d.show();
	   									} catch (Exception ex) {
	   										Log.e("DialogBuilder", ex.getMessage(), ex);
	   										DialogBuilder.getErrorDialog(a, ex).show();
	   									}
	   									break;
	   								}
						   		}
		   							}
		   });
		return builder.create();	
	}
	
	/**
	 * Both choices open RecordChart for the same route; only the "_charttype" extra differs.
	 */
	public static AlertDialog getChartDialog(final Activity a, final long routeId) {
		final CharSequence[] items = { a.getString(R.string.str_speed),
									   a.getString(R.string.str_altitude) };
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.str_openoption)
			   .setIcon(R.drawable.mes_q)
		   	   .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		   		   				public void onClick(DialogInterface dialog, int item) {
		   		   					dialog.cancel();
				   					Intent i = new Intent(a, RecordChart.class);
				   					// "_id" and "_charttype" are the keys under which RecordChart
				   					// receives the route and chart type.
				   					i.putExtra("_id", routeId);

		   		   					switch ( item ) {
	   								case 0: {
	   									i.putExtra("_charttype", RecordData.CHARTTYPE_SPEED);
	   									break;
	   								}
	   								case 1: {
	   									i.putExtra("_charttype", RecordData.CHARTTYPE_ALTITUDE);
	   									break;
	   								}
						   		}
					   		    a.startActivity(i);		
					   		    // The calling activity finishes right after launching the chart,
					   		    // so back from the chart does not return to it.
					   		    a.finish();
		   							}
		   });
		return builder.create();		
	}
	
	/**
	 * Inflates the speedcamwarning layout, fills its two text views and shows it as a long toast
	 * centred on screen. The layout is inflated without a parent because a toast's view has none.
	 */
	public static void showSpeedCamWarningToast(Context context, String warningText, String warningType) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.speedcamwarning, null);

		TextView w = (TextView)layout.findViewById(R.id.speedcamwarning_text);
		w.setText(warningText);
		
		TextView t = (TextView)layout.findViewById(R.id.speedcamwarning_type);
		t.setText(warningType);
		
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();		
	}
	
	/**
	 * Same centred long toast as the speed cam warning, but built from the errortoast layout with
	 * a title and a message.
	 */
	public static void showErrorToast(Context context, String errorHeader, String errorText) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.errortoast, null);

		TextView h = (TextView)layout.findViewById(R.id.errortoast_title);
		h.setText(errorHeader);
		
		TextView w = (TextView)layout.findViewById(R.id.errortoast_message);
		w.setText(errorText);
		
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();		
	}
	
	/**
	 * Builds a notification stamped with the current time whose tap opens intentActivity; the
	 * notification is returned, not posted. noClear sets FLAG_NO_CLEAR so the user cannot clear
	 * it. Otherwise FLAG_AUTO_CANCEL removes it when tapped. defaults adds the system sound,
	 * vibration and light.
	 */
	public static Notification getNotification(Context context, String tickerText, String contentTitle, String contentText, int icon, Class intentActivity, boolean noClear, boolean defaults) {
	    long when = System.currentTimeMillis();
	    
		Notification notification = new Notification(icon, tickerText, when);
	    
	    Intent notificationIntent = new Intent(context, intentActivity);
	    // With request code 0 and no flags, calls for the same activity class get matching
	    // PendingIntents, which Android treats as the same one.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

	    if (noClear)
			notification.flags |= Notification.FLAG_NO_CLEAR;
		else 
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (defaults)
			notification.defaults |= Notification.DEFAULT_ALL;
		
		return notification;
		
	}
}
