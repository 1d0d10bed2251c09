package de.zalsalin.android.tacho;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Two tabs, one for recordings and one for predefined locations. RecordDetails starts this screen
 * from its back menu item.
 */
public class RecordTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create instance of Tabhost
		TabHost tabHost = getTabHost();
		TabSpec tab;
		Intent intent;

		// Add Record tab
		tab = tabHost.newTabSpec("tab1");
		// Set title and icon
		tab.setIndicator(getString(R.string.str_routes),getResources().getDrawable(R.drawable.recdrive_s));
	
		// Set content
		intent = new Intent(this, RecordList.class);
		// Intent content makes the TabHost run RecordList as an embedded activity inside the tab.
		tab.setContent(intent);
		tabHost.addTab(tab);

		// Add Predefined Location tabe
		tab = tabHost.newTabSpec("tab2");
		// Set title and icon
		tab.setIndicator(getString(R.string.str_locations),getResources().getDrawable(R.drawable.maps_s));
		// Set content
		intent = new Intent(this, LocationListActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);
		
	}
	
}
