/*
 * Binds each Option to a list row inflated from the layout id given at construction, reusing
 * recycled rows.
 */
package de.zalsalin.android.tacho.tools.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zalsalin.android.tacho.R;

import java.util.List;

/**
 * Shows each Option's name in fc_tv1 and its data in fc_tv2.
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {
	/**
	 * The inflated row must contain fc_tv1 and fc_tv2.
	 */
	private int id;

	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects) {
		super(context, textViewResourceId, objects);
		id = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates only when no recycled row is offered; false for attachToRoot because the list
		// adds the row itself.
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(id, parent, false);
		// Both texts are set on every call, so a recycled row never keeps the previous item's
		// values.
		Option o = getItem(position);
		((TextView) v.findViewById(R.id.fc_tv1)).setText(o.getName());
		((TextView) v.findViewById(R.id.fc_tv2)).setText(o.getData());
		return v;
	}
}
