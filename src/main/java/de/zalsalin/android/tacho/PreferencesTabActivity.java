/*
 * Settings screen that hosts five tabs: general settings, main view layout, HUD layout, speed
 * warnings and map settings. Each tab is backed by its own activity. The screen registers with the
 * shared TachoManager on creation and unregisters on destroy, so those calls stay paired.
 */
package de.zalsalin.android.tacho;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.MapSettingsActivity;

/**
 * PreferencesTabActivity - Activity for the Settings Tabs. 
 */
public class PreferencesTabActivity extends TabActivity
{
    @SuppressWarnings("unused")
	@Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	TachoManager.getManager(this).registerAvtivity(this);
    	
    	// Display order follows the addTab calls, not the tag names; the HUD tab has tag "tab5"
    	// but is added third.
    	TabHost tabHost = getTabHost();

    	// Tab for Settings
    	TabHost.TabSpec settingsspec = tabHost.newTabSpec("tab1");
    	
    	// Each tab pairs a localized label with an icon drawable.
    	settingsspec.setIndicator(this.getString(R.string.str_settings),
                      this.getResources().getDrawable(R.drawable.settings_s));
    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
    	settingsspec.setContent(settingsIntent);
    	tabHost.addTab(settingsspec);
    	
    	// Tab for Mainview-Layout
    	TabHost.TabSpec layoutspec = tabHost.newTabSpec("tab2");

    	layoutspec.setIndicator(this.getString(R.string.str_layout),
    	                      this.getResources().getDrawable(R.drawable.layout_s));
    	final Intent layoutIntent = new Intent(this, LayoutActivity.class);
    	layoutspec.setContent(layoutIntent);
    	tabHost.addTab(layoutspec);
    	
    	// Tab for HUD-Layout
    	TabHost.TabSpec hudspec = tabHost.newTabSpec("tab5");

    	hudspec.setIndicator(this.getString(R.string.str_hudlayout),
    	                      this.getResources().getDrawable(R.drawable.car_s));
    	final Intent hudIntent = new Intent(this, LayoutHudActivity.class);
    	hudspec.setContent(hudIntent);
    	tabHost.addTab(hudspec);
    	
    	// Tab for SpeedWarnings
    	TabHost.TabSpec warningsspec = tabHost.newTabSpec("tab3");
    	
    	warningsspec.setIndicator(this.getString(R.string.str_speedwarnings), 
                this.getResources().getDrawable(R.drawable.speedlimit));
    	Intent warningsIntent = new Intent(this, SpeedWarningsActivity.class);
    	warningsspec.setContent(warningsIntent);
    	tabHost.addTab(warningsspec);
    	
    	// Tab for Maps
    	TabHost.TabSpec mapsspec = tabHost.newTabSpec("tab4");
    	
    	mapsspec.setIndicator(this.getString(R.string.str_maps), 
                this.getResources().getDrawable(R.drawable.maps_s));
    	// The map settings activity comes from the maps package, unlike the other tabs.
    	Intent mapsIntent = new Intent(this, MapSettingsActivity.class);
    	mapsspec.setContent(mapsIntent);
    	tabHost.addTab(mapsspec);
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
        // Unregisters after super.onDestroy, pairing with the registration in onCreate.
        TachoManager.getManager(this).unregisterAvtivity(this);
    }
}
