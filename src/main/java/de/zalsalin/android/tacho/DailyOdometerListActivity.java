/*
 * Lists daily odometer records once the service is connected: it saves the current day's record,
 * queries all records and binds the date and odometer columns to each row through
 * DailyRecordListAdapter. deleteAll clears the records and rebuilds the list by rerunning
 * serviceConnected. Failures are logged and shown as a short toast.
 */
package de.zalsalin.android.tacho;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.DailyRecordListAdapter;

public class DailyOdometerListActivity extends TachoListActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.dailyodometerlist);
	masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
	adView = (AdView) findViewById(R.id.adView);
    }

    @Override
    public void serviceConnected() {
	try {
	    // Saving first makes the current day's value appear in the list that follows.
	    tachoService.saveDailyRecord();
	    Cursor cursor = tachoService.getDailyRecords();
	    // The activity manages the cursor's lifecycle, deactivating and closing it along with
	    // itself.
	    startManagingCursor(cursor);

	    // Now create a cursor adapter and set it to display using our row
	    DailyRecordListAdapter adapter = new DailyRecordListAdapter(this,
		    R.layout.dailyodometerlistvalue, cursor, new String[] {
			    "date", "odometer" }, new int[] {
			    R.id.dailyvalue_date, R.id.dailyvalue_odometer });

	    setListAdapter(adapter);

	} catch (Exception e) {
	    Log.e("AndroidTacho", e.getMessage(), e);
	    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
	}
    }

    public void deleteAll(final View view) {
	try {
	    tachoService.deleteAllDailyRecords();
	    // Rerunning serviceConnected also saves a fresh record for the current day, so the cleared
	    // list can show that one entry again.
	    serviceConnected();
	} catch (Exception e) {
	    Log.e("AndroidTacho", e.getMessage(), e);
	    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
	}
    }

    @Override
    public void refreshLocation() {
    }

    @Override
    public void refreshSatStatus() {
    }

    @Override
    public void ttsStatusChanged() {
    }

}
