package de.zalsalin.android.tacho.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.zalsalin.android.tacho.R;

public class InfoActivity extends Activity {
	
	/**Store TextView*/
	private TextView textView;
	 /**Store Button*/
	private Button button;
	/**
	 * Stays 0 when the starting intent has no extras.
	 */
	private int widgetId;

	/**
	 * Initialisiert die Activity
	 * @param savedInstanceState - Laden von Welchseldaten
	 *  
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.widgetinfo);

        // Get the AppWidget Id
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set the result
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // CANCELED is set first, so leaving by back cancels placing the widget. Only save()
        // reports OK.
        setResult(RESULT_CANCELED, resultValue);
        
        textView = (TextView) findViewById(R.id.widgetinfo_text);
        button = (Button) findViewById(R.id.widgetinfo_button);
	}
	/**
	 * Wird während die Activity im Vordergrund ist, wird diese Methode ausgefuehrt
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The button is enabled only when the package path starts with "/data/app/". Any other
		// location shows the location hint instead.
		if (getPackageResourcePath().substring(0, 10).equalsIgnoreCase("/data/app/")) {
			button.setEnabled(true);
			textView.setText(R.string.str_widgetinfo);
		}
		else {
			button.setEnabled(false);
			textView.setText(R.string.str_widgetlocation);
		}
	}
	/**
	 * Funktion Aufgerufen durch Button Click wird dieses WIDGET geschlossen
	 * @param view - View des aktuellen Layouts
	 */
	public void save(View view) {
    	// Ask widgets to update
        Intent i = new Intent();
 		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
 		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int [] { widgetId });
 		i.setData(Uri.withAppendedPath(Uri.parse("tacho://widget/id/"), String.valueOf(widgetId)));
		sendBroadcast(i);
		                
        // Set result = OK
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);

        // Exit
        finish();		
	}
}
