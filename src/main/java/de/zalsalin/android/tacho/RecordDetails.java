/*
 * Shows the statistics of one stored recording and offers menu actions on it. onCreate reads the
 * recording id from the launching intent's "_id" extra and binds the text views, but the values
 * are only filled in by serviceConnected, which loads the record through tachoService with the
 * speed chart type. Each figure is formatted with the NumberFormat held by manager and given a
 * unit string. The menu actions reuse the same id to open the chart dialog, a route map or the GPX
 * export dialog, or to go to other screens.
 */
package de.zalsalin.android.tacho;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.RecordData;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.RouteMapActivity;
import de.zalsalin.android.tacho.tools.DialogBuilder;

import java.text.NumberFormat;

public class RecordDetails extends TachoActivity {

	/**
	 * Stays -1 when the intent has no "_id" extra; that value is then passed unchanged to
	 * getRecord and to every menu action.
	 */
	private long id = -1; // AndroidTacho Id der Aufzeichnung

	private TextView tvStart;
	private TextView tvStop;

	private TextView tvDistance;
	private TextView tvDuration;

	private TextView tvAvSpeed;
	private TextView tvAvDrSpeed;
	private TextView tvMaxSpeed;

	private TextView tvBreaks;
	private TextView tvBreaksLong;
	private TextView tvBreaksCount;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#refreshSatStatus()
	 */
	@Override
	public void refreshSatStatus() {
		// not needed here

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#refreshLocation()
	 */
	@Override
	public void refreshLocation() {
		// not needed here

	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// containsKey is checked first because Bundle.getLong returns 0 for a missing key, which
		// would replace the -1 default.
		if (bundle != null && bundle.containsKey("_id"))
		{
			id = bundle.getLong("_id");
		}

		setContentView(R.layout.recorddetails);

		tvStart = (TextView) this
				.findViewById(R.id.recorddetail_tv_start);
		tvStop = (TextView) this
				.findViewById(R.id.recorddetail_tv_stop);

		tvDistance = (TextView) this
				.findViewById(R.id.recorddetail_tv_distance);
		tvDuration = (TextView) this
				.findViewById(R.id.recorddetail_tv_duration);

		tvMaxSpeed = (TextView) this
				.findViewById(R.id.recorddetail_tv_maxspeed);
		tvAvSpeed = (TextView) this
				.findViewById(R.id.recorddetail_tv_averagespeed);
		tvAvDrSpeed = (TextView) this
				.findViewById(R.id.recorddetail_tv_averagedrivespeed);

		tvBreaks = (TextView) this.findViewById(R.id.recorddetail_tv_breaks);
		tvBreaksLong = (TextView) this
				.findViewById(R.id.recorddetail_tv_breakslong);
		tvBreaksCount = (TextView) this
				.findViewById(R.id.recorddetail_tv_breakscount);

		// Instanz des LinearLayouts 
		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
		
		// Instanz der Werbeeinbindung erhalten
		adView = (AdView) this.findViewById(R.id.adView);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#ttsStatusChanged()
	 */
	@Override
	public void ttsStatusChanged() {
		// not needed here

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#serviceConnected()
	 */
	@Override
	public void serviceConnected() {
		try {
			// All view updates share one try block, so an exception at any step is only logged and
			// the views after the failing one keep their layout text.
			RecordData rec = tachoService.getRecord(id,
					RecordData.CHARTTYPE_SPEED);

			tvStart.setText(rec.start.toLocaleString());

			tvStop.setText(rec.stop.toLocaleString());

			// The formatter belongs to manager, so the digit limit set last stays on that object
			// after this method; every figure below therefore sets its own limit right before
			// formatting.
			NumberFormat nf = manager.numberFormat;
			
			nf.setMaximumFractionDigits(3);
			String distanceStr = nf.format(rec.distance); 
			String unit = manager.str_unit2;
			
			tvDistance.setText(distanceStr + " " + unit);

			// Whole minutes between start and stop, cut off by integer division: 150000 ms gives
			// 2, not 2.5.
			long duration = (rec.stop.getTime() - rec.start.getTime()) / 60000;
			String min = getString(R.string.str_min);
			tvDuration.setText(duration + " " + min);

			nf.setMaximumFractionDigits(1);
			String avDrSpeedStr = nf.format(rec.averageDriveSpeed);
			unit = manager.str_unit;
			tvAvDrSpeed.setText(avDrSpeedStr + " " + unit);

			nf.setMaximumFractionDigits(1);
			String avSpeedStr = nf.format(rec.averageSpeed);
			unit = manager.str_unit;
			tvAvSpeed.setText(avSpeedStr + " " + unit);

			// Zero fraction digits rounds the maximum speed to a whole number, e.g. 87.6 shows as
			// 88.
			nf.setMaximumFractionDigits(0);
			String maxSpeedStr = nf.format(rec.yMax);
			unit = manager.str_unit;
			tvMaxSpeed.setText(maxSpeedStr + " " + unit);

			nf.setMaximumFractionDigits(2);
			// breaks holds milliseconds; dividing by 60000f gives fractional minutes, e.g. 90000
			// ms becomes 1.5.
			String breaksStr = nf.format(rec.breaks / 60000f);
			min = getString(R.string.str_min);
			tvBreaks.setText(breaksStr + " " + min);

			nf.setMaximumFractionDigits(2);
			String breaksLongStr = nf.format(rec.breaksLong / 60000f);
			min = getString(R.string.str_min);
			tvBreaksLong.setText(breaksLongStr + " " + min);

			String breaksCountStr = Integer.toString(rec.breaksCount);
			// The count is shown with an "x" suffix, e.g. 3 breaks as "3x".
			tvBreaksCount.setText(breaksCountStr + "x");

		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
				
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.recorddetailoptionmenue,menu);
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		boolean itemDone = true;
		Intent i;
		
		switch (item.getItemId()) {
		case R.id.mi_mainview:
			i = new Intent(this, AndroidTacho.class);
			startActivity(i);
			break;
		case R.id.mi_recordetail_back:
			i = new Intent(this, RecordTabActivity.class);
			startActivity(i);
			break;
		case R.id.mi_recordetail_showchart:
			DialogBuilder.getChartDialog(this,id).show();
			break;
		case R.id.mi_recordetail_showroute:
			
			// The KEY_USEOSM setting chooses which map activity opens; both get the same "_id"
			// extra.
			if(manager.getBooleanProperty(TachoManager.KEY_USEOSM)) {
				
				i = new Intent(getApplicationContext(), RouteMapActivity.class);
				
			} else {
				i = new Intent(getApplicationContext(), MapRouteActivity.class);
			}			
			i.putExtra("_id", id);
			startActivity(i);
			break;
		case R.id.mi_recordetail_exportgpx:
			DialogBuilder.getTrackExportDialog(this, tachoService, id).show();
			break;
		default:
			// Items not handled here go to the superclass, and its answer is returned.
			itemDone = super.onOptionsItemSelected(item);
			break;
		}
		return itemDone;
	}

}
