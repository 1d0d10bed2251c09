/*
 * Stopwatch screen that drives a Timer, which reports back through TimerListener. The buttons call
 * startMeasure, lapMeasure and resetMeasure. startMeasure cycles the timer through start, pause
 * and continue, and setTime pushes each new time string to the display on the UI thread. Laps live
 * in the timer's own list and are shown through an ArrayAdapter that is notified after each
 * change. Leaving the screen resets the timer in onPause.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.Timer;
import de.zalsalin.android.tacho.service.TimerListener;

/**
 * MeasureTime - Activity for the stopwatch
 */
public class MeasureTimeActivity extends Activity implements TimerListener {
	
	private TachoManager manager;
	private Timer timer;
	
	private TextView tv_time;
	private Button bu_start;
	private Button bu_lap;
	
	private ListView li_laps;
	
	private ViewGroup masterLayout;
	private AdView adView;
	
	/**
	 * Holds the last time string reported, which onResume shows again.
	 */
	private String time = "00:00:00.0";
	
	

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.measuretime);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manager = TachoManager.getManager(this);
        this.masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
    	this.adView = (AdView) findViewById(R.id.adView);
    	// The activity passes itself as listener, so the timer reports back through setTime.
    	timer = new Timer (this);

    	tv_time = (TextView)this.findViewById(R.id.measuretime_tv_time);
    	Typeface font = Typeface.createFromAsset(getAssets(), "xdroid.ttf");
    	tv_time.setTypeface(font);
    	bu_start = (Button)this.findViewById(R.id.measuretime_bu_start);
    	bu_lap = (Button)this.findViewById(R.id.measuretime_bu_lap);
    	li_laps = (ListView)this.findViewById(R.id.measuretime_list_laps);
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		
		if(adView != null){
			if(manager.isAdFree()){
				adView.setVisibility(View.INVISIBLE);
			}
			else{
				adView.setVisibility(View.VISIBLE);
			}
		}
		if(masterLayout != null){
			masterLayout.setBackgroundResource(manager.getBackgrund());
			// When the user is ad free, the ad view is removed from the layout and set to null, so
			// later resumes skip both ad blocks.
			if(adView != null && manager.isAdFree()){
	    		masterLayout.removeView(adView);
	    		adView = null;		
	    	}
		}
		// Restores the time label from the last reported string and puts both buttons back to
		// their start labels.
		tv_time.setText(time);
		bu_start.setText(R.string.bu_start);
		bu_lap.setText(R.string.str_lap);
		bu_start.setEnabled(true);
		
		// The adapter is built on the timer's own lap list, so new laps appear once the list view
		// is notified.
		ListAdapter lapsAdapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.listitemtime, timer.getLapList());
		li_laps.setAdapter(lapsAdapter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Resetting here keeps a running stopwatch from counting on while the screen is away.
		timer.resetTimer();
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
    	getMenuInflater().inflate(R.menu.defaultoptionmenue, menu);
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean ret;
    	switch (item.getItemId()) {
    		case R.id.mi_mainview:
    			Intent speedometerIntent = new Intent(this, AndroidTacho.class);
        		this.startActivity(speedometerIntent);
        		ret = true;
        		break;
    		default:
    			ret = super.onOptionsItemSelected(item);
    			break;
    	}
    	return ret;
    }

	public void setTime(String time) {
		this.time = time;
		// runOnUiThread lets setTime be called from any thread, because views may only be changed
		// on the UI thread.
		this.runOnUiThread(Timer_Tick);
	}
	
	private Runnable Timer_Tick = new Runnable() {
        public void run() {
        	tv_time.setText(time);
        }
    };
    
    
    public void startMeasure(View view){
    	// If not running, the timer starts; if running and paused, it continues; if running and
    	// counting, it pauses. Each branch sets the button label for the next press.
    	if(!timer.isRunning()){
    		timer.startTimer();
    		bu_start.setText(R.string.bu_stop);
    	}
    	else if(timer.isInterrrupted()){
    		timer.continueTimer();
    		bu_start.setText(R.string.bu_stop);
    	}
    	else{
    		timer.interruptTimer();
    		bu_start.setText(R.string.bu_start);
    	}
    	// Shows the current run time at once, without waiting for the next report.
    	this.setTime(timer.getRunTime());
    }
    
    public void lapMeasure(View view){
    	// Adds a lap to the list that backs the adapter, then notifies the list view so the new
    	// row appears.
    	timer.newLap();
    	((ArrayAdapter<?>) li_laps.getAdapter()).notifyDataSetChanged();
    }
    
    public void resetMeasure(View view){
    	// Resets the timer and sets the label straight to the zero string, then notifies the
    	// adapter so the lap list matches the reset timer.
    	timer.resetTimer();
    	tv_time.setText("00:00:00.0");
    	((ArrayAdapter<?>) li_laps.getAdapter()).notifyDataSetChanged();
    	bu_start.setText(R.string.bu_start);
		bu_lap.setText(R.string.str_lap);
    }

}
