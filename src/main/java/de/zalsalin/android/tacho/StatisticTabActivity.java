/*
 * Builds a two-tab screen in which each tab hosts a full activity launched by an Intent, the first
 * showing the statistics and the second the daily odometer list.
 */
package de.zalsalin.android.tacho;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Activity to show the tabs with StatisticActivity and the
 * DailyOdometerListActivity.
 * 
 */
public class StatisticTabActivity extends TabActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TabHost tabHost = getTabHost(); 

		// ---------------------------------------------------------------------
		
		// Tab for StatisticActivity
		TabSpec statisticSpec = tabHost.newTabSpec("tab1");
		// The tab indicator combines a string resource label with a drawable icon.
		statisticSpec.setIndicator(getString(R.string.la_stats), getResources().getDrawable(R.drawable.stats2_s));
		Intent statisticIntent = new Intent(this, StatisticActivity.class);
		// Giving the spec an Intent makes the tab host start StatisticActivity and embed it inside
		// this tab.
		statisticSpec.setContent(statisticIntent);
		// Tabs appear in the order they are added, so statistics comes first.
		tabHost.addTab(statisticSpec);
		
		// ---------------------------------------------------------------------
		
		// Tab for DailyOdometerListActivity
		TabSpec dailyOdometerSpec = tabHost.newTabSpec("tab2");
		dailyOdometerSpec.setIndicator(getString(R.string.str_dailyodometer), getResources().getDrawable(R.drawable.rule_s));
		Intent dailyOdometerIntent = new Intent(this, DailyOdometerListActivity.class);
		dailyOdometerSpec.setContent(dailyOdometerIntent);
		tabHost.addTab(dailyOdometerSpec);
	}
}
