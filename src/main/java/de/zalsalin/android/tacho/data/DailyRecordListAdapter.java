/*
 * Binds daily statistic rows to list items. It rewrites the raw text of the date and odometer
 * views before the standard cursor binding sets it, and every other view gets its column text
 * unchanged.
 */
package de.zalsalin.android.tacho.data;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.zalsalin.android.tacho.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the DailyStats rows: the date column (milliseconds of the day) as a date and the
 * odometer column (metres) in the user's distance unit.
 */
public class DailyRecordListAdapter extends SimpleCursorAdapter {
	private TachoManager manager;
	private DateFormat dateFormat = DateFormat.getDateInstance();

	public DailyRecordListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		manager = TachoManager.getManager(context);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// The odometer's metres are divided by corr2 and suffixed with str_unit2; for example,
		// 12500 with a corr2 of 1000 shows 12.5 in numberFormat2.
		if (v.getId() == R.id.dailyvalue_date)
			text = dateFormat.format(new Date(Long.parseLong(text)));
		else if (v.getId() == R.id.dailyvalue_odometer)
			text = manager.numberFormat2.format(Float.parseFloat(text) / manager.corr2) + " " + manager.str_unit2;
		super.setViewText(v, text);
	}
}
