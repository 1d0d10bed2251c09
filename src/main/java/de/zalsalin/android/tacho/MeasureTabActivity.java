/*
 * Hosts three tabs, for speed, distance and time measurement, and each tab runs its own activity
 * through an intent. The activity registers itself with the shared TachoManager in onCreate and
 * unregisters in onDestroy, so those two calls must stay paired.
 */
package de.zalsalin.android.tacho;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import de.zalsalin.android.tacho.data.TachoManager;

public class MeasureTabActivity extends TabActivity{
    @SuppressWarnings("unused")
	@Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	TachoManager.getManager(this).registerAvtivity(this);
    	
    	TabHost tabHost = getTabHost();
    	
    	// Tab for Speed
    	TabHost.TabSpec speedspec = tabHost.newTabSpec("tab1");

    	// Each tab gets a label string and an icon, and its tag identifies it within the TabHost.
    	speedspec.setIndicator(this.getString(R.string.str_speed),
    	                      this.getResources().getDrawable(R.drawable.speed_s));
    	Intent speedIntent = new Intent(this, MeasureSpeedActivity.class);
    	speedspec.setContent(speedIntent);
    	// Tabs appear in the order they are added.
    	tabHost.addTab(speedspec); // Adding speed tab
    	
    	// Tab for Distance
    	TabHost.TabSpec distancespec = tabHost.newTabSpec("tab2");

    	distancespec.setIndicator(this.getString(R.string.str_distance), 
                this.getResources().getDrawable(R.drawable.rule_s));
    	Intent distanceIntent = new Intent(this, MeasureDistanceActivity.class);
    	distancespec.setContent(distanceIntent);
    	tabHost.addTab(distancespec); // Adding distance tab
    	
    	// Tab for Time
    	TabHost.TabSpec timespec = tabHost.newTabSpec("tab3");

    	timespec.setIndicator(this.getString(R.string.str_time), 
                this.getResources().getDrawable(R.drawable.stopwatch_s));
    	Intent timeIntent = new Intent(this, MeasureTimeActivity.class);
    	timespec.setContent(timeIntent);
    	tabHost.addTab(timespec); // Adding time tab
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
        // Unregisters after super.onDestroy, matching the registration made in onCreate.
        TachoManager.getManager(this).unregisterAvtivity(this);
    }
}
