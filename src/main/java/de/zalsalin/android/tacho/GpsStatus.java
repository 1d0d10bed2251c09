/*
 * Shows GPS details from the connected tacho service: the satellite count in and out of the fix,
 * accuracy, latitude, longitude, altitude, and a table with one signal bar per satellite. Once the
 * service connects, refreshLocation and refreshSatStatus fill these fields. The satellite count
 * gets its text from refreshSatStatus but its color from refreshLocation, according to accuracy.
 */
package de.zalsalin.android.tacho;

import android.content.res.Configuration;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.Iterator;

public class GpsStatus extends TachoActivity {
	private TextView				tv_accuracy;
	private TextView				tv_sats;
	private TextView				tv_altitude;
	private TextView 				tv_latitude;
	private TextView				tv_d_latitude;
	private TextView 				tv_longitude;
	private TextView				tv_d_longitude;
	private TextView 				tv_d_altitude;
	
	private TableRow				tbr;
	
	/**
	 * Each location refresh replaces this with the service's array. Indices 0 to 3 feed the
	 * latitude, d-latitude, longitude and d-longitude views.
	 */
	private static String[]			coordinates = new String[4];
	
	
	@Override
	public void serviceConnected() {
		
		refreshLocation();
		refreshSatStatus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gpsstatus);
		
		tv_sats = (TextView) findViewById(R.id.tv_gps_sats);
		tv_accuracy = (TextView) findViewById(R.id.tv_gps_accuracy);
		tv_latitude = (TextView) findViewById(R.id.tv_gps_latitude);
		tv_d_latitude = (TextView) findViewById(R.id.tv_gps_dlatitude);
		tv_longitude = (TextView) findViewById(R.id.tv_gps_longitude);
		tv_d_longitude = (TextView) findViewById(R.id.tv_gps_dlongitude);
		tv_altitude = (TextView) findViewById(R.id.tv_gps_altitude);
		tv_d_altitude = (TextView) findViewById(R.id.tv_gps_daltitude);
		
		masterLayout = (ViewGroup)findViewById(R.id.masterlayout);
		adView = (AdView)findViewById(R.id.adView);
	}


	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);
	}

	@Override
	public void refreshSatStatus() {
		
		int s=0;
		int fs=0;
		
		TableLayout tbl = (TableLayout) findViewById(R.id.layout_gps);
		// The table is rebuilt from scratch on every call, so rows for satellites that are no
		// longer reported disappear.
		tbl.removeAllViews();

		android.location.GpsStatus gps = tachoService.getGpsStatus();
		
		if (gps != null) {
			
		Iterator<GpsSatellite> it = gps.getSatellites().iterator();
		while(it.hasNext())
		{
			// Counted before the try, so a satellite whose row fails to build still counts in the
			// total.
			s++;
			
			GpsSatellite sat = it.next(); 
			
			try {
				tbr = new TableRow(this);
				
				TextView tv = new TextView(this);
				tv.setText(Integer.toString(sat.getPrn()));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tv.setPadding(10, 0, 8, 0);
				TextPaint tp = tv.getPaint();
				// The label's text height, from ascent to descent, becomes the bar's height so
				// that the bar and its PRN label share a row height.
				int textHeight = (int)(tp.descent() - tp.ascent()); 
				
				GpsSnrView gv = new GpsSnrView(this);
				// The SNR is truncated, so 34.8 becomes 34, which the bar view reads as a percent
				// of its width.
				gv.snr = (int)sat.getSnr();
				if (sat.usedInFix()) {
					fs++;
					gv.fix = true;	
				}
				gv.height = textHeight;
		
				tbr.addView(tv);
				tbr.addView(gv);
				
				tbl.addView(tbr);
				
				
				} catch (Exception e) {
					Log.e("Androidtacho", e.getLocalizedMessage(), e);
					
				}
		}
		StringBuilder sb = new StringBuilder();
		// Example: 12 satellites with 7 used in the fix show as "7/12".
		sb.append(fs); sb.append("/"); sb.append(s);
		tv_sats.setText(sb.toString());
		} else {
			// With no GPS status, the count and the accuracy both show red question marks.
			tv_sats.setTextColor(Color.RED);
			tv_sats.setText("?/?");
			tv_accuracy.setTextColor(Color.RED);
			tv_accuracy.setText("?");
		}
	}

	@Override
	public void refreshLocation() {

		if (tachoService.getLocation()==null) {
			tv_sats.setTextColor(Color.RED);
			tv_accuracy.setTextColor(Color.RED);
			tv_accuracy.setText("?");
			tv_latitude.setText("?");
			tv_longitude.setText("?");
			tv_altitude.setText("?");
			
		} else {
			tv_sats.setTextColor(Color.GREEN);
			// Accuracy is truncated to a whole number before the comparison. Any value above
			// MINIMALACCURACCY turns both the count and the accuracy red.
			if ((int)tachoService.getLocation().getAccuracy()>TachoManager.MINIMALACCURACCY) {
				tv_sats.setTextColor(Color.RED);
				tv_accuracy.setTextColor(Color.RED);	
			} else {
				tv_sats.setTextColor(Color.GREEN);
				tv_accuracy.setTextColor(Color.GREEN);
			}
			// The text shows the service's getGpsAccuracy value with the unit suffix, not the
			// location's own figure.
			tv_accuracy.setText(Integer.toString(tachoService.getGpsAccuracy()) + manager.str_unit3);
			
			coordinates = tachoService.getCoordinates();
			
			// A null array leaves the previous coordinate texts in place.
			if (coordinates != null)  {
				tv_latitude.setText(coordinates[0]);
				tv_d_latitude.setText(coordinates[1]);
				tv_longitude.setText(coordinates[2]);
				tv_d_longitude.setText(coordinates[3]);
			}
			
			
			// Shows the corrected altitude first and the raw one in parentheses, both truncated:
			// 312.7 and 298.2 give "312 (298)".
			StringBuilder sb = new StringBuilder(Integer.toString((int)tachoService.getAltitude())); 
			sb.append(" (");
			sb.append(Integer.toString((int)tachoService.getRawAltitude())); 
			sb.append(")");
			tv_altitude.setText(sb.toString());
			
			tv_d_altitude.setText(manager.str_unit3);
		}
	}
	@Override
	public void ttsStatusChanged() {
		
	}
}
