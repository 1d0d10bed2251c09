/*
 * Times how long the vehicle takes to go from one entered speed to another. A bound tacho service
 * does the measuring and also supplies live speed and fix accuracy. startMeasure parses both
 * fields, locks the form and hands the thresholds to the service. The service then runs
 * runnableMeasure, and measureActionPerformed treats the first call as the start and the second as
 * the finish that shows the result. The start button is enabled only while both fields hold text,
 * no run is active and refreshSatStatus sees valid accuracy. onPause cancels any run and resets
 * the form.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

public class MeasureSpeedActivity extends TachoActivity {
	private Button button;
	
	private TextView tv_speed;
	
	private TextView tv_unit;
	private TextView tv_unit2;
	private TextView tv_unit3;
	private TextView tv_result;
	
	private float speed;
	
	private EditText ed_startSpeed;
	private EditText ed_stopSpeed;
	
	/**
	 * True from a successful startMeasure until the finishing callback or onPause. While it is
	 * set, neither text watcher nor refreshSatStatus re-enables the button.
	 */
	private boolean isMeasure = false;
	/**
	 * Tells measureActionPerformed whether the next service callback is the start (false) or the
	 * finish (true) of a run.
	 */
	private boolean isMeasureStarted = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.measurespeed);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        ed_startSpeed = (EditText)this.findViewById(R.id.measure_ed_start);
        tv_unit = (TextView)this.findViewById(R.id.measure_la_unit1);
        ed_stopSpeed = (EditText)this.findViewById(R.id.measure_ed_stop);
        tv_unit2 = (TextView)this.findViewById(R.id.measure_la_unit2);
        
        ed_startSpeed.addTextChangedListener(new TextWatcher(){
        	public void onTextChanged(CharSequence s, int start, int before, int count){
        	} 
        	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        	public void afterTextChanged(Editable s){ 
        		// Uses s for this field and reads the other field directly, so the button follows
        		// whichever edit changes last.
        		button.setEnabled(s.length() > 0 && ed_stopSpeed.getText().length() > 0 && !isMeasure);
            }
        	});
        
        ed_stopSpeed.addTextChangedListener(new TextWatcher(){
        	public void onTextChanged(CharSequence s, int start, int before, int count){
        	} 
        	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        	public void afterTextChanged(Editable s){ 
        		button.setEnabled(s.length() > 0 && ed_startSpeed.getText().length() > 0 && !isMeasure);
                }
        	});
        
        tv_result = ((TextView)this.findViewById(R.id.measure_tv_time));
        tv_speed = (TextView)this.findViewById(R.id.measure_tv_speed);
        tv_unit3 = (TextView)this.findViewById(R.id.measure_la_unit3);
        
        button = (Button)this.findViewById(R.id.measure_bu_start);
        
        this.masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
    	this.adView = (AdView) findViewById(R.id.adView);
    	
    	// Starts disabled because both fields are empty and accuracy is not yet known.
    	button.setEnabled(false);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	tv_unit.setText(manager.str_unit);
    	tv_unit2.setText(manager.str_unit);
    	tv_unit3.setText(manager.str_unit);
    	ed_startSpeed.requestFocus();
    	// Disabled on each resume; refreshSatStatus turns it back on once accuracy is valid and
    	// both fields have text.
    	button.setEnabled(false);
    }
    
    @Override
    protected void onPause(){
    	button.setEnabled(false);
    	// Clearing both flags here means the next run begins again in the first-callback branch.
    	isMeasureStarted = false;
    	isMeasure = false;
    	if(tachoService != null){
    		tachoService.stopMeasure();
    	}
    	ed_startSpeed.setEnabled(true);
        ed_stopSpeed.setEnabled(true);
        tv_result.setText("");
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(ed_startSpeed.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(ed_stopSpeed.getWindowToken(), 0);
    	super.onPause();
    }
    
    public void serviceConnected(){
    	// The service runs this runnable when a threshold is reached, so it can only be registered
    	// once the connection exists.
    	tachoService.setRunnableMeasure(new runnableMeasure());
    	this.refreshSatStatus();
    }
    
    public class runnableMeasure implements Runnable {

		@Override
		public void run() {
			measureActionPerformed();
		}
	}
    
    public void startMeasure(View view){
		float startSpeed;
		float stopSpeed;
    	
    	if(tachoService != null){
			
			try{
				// Entered values are divided by manager.corr before they reach the service. If
				// either field fails to parse, a toast appears and nothing else changes.
				startSpeed = Float.parseFloat(this.ed_startSpeed.getText().toString()) / manager.corr;
    			stopSpeed = Float.parseFloat(this.ed_stopSpeed.getText().toString()) / manager.corr;
    		}
    		catch (NumberFormatException e) {
    			Toast.makeText(this, R.string.str_invalidnumber, Toast.LENGTH_SHORT).show();
    			return;
    		}
    		
    		button.setEnabled(false);
    		ed_startSpeed.setEnabled(false);
            ed_stopSpeed.setEnabled(false);
    		tv_result.setTextColor(Color.RED);
    		// Shows a red placeholder while waiting; it turns yellow at the start callback and
    		// green with the result.
    		this.tv_result.setText("##.#");
    		
    		isMeasure = true;
    		tachoService.startMeasure(startSpeed, stopSpeed);
    		
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(this.ed_startSpeed.getWindowToken(), 0);
    		imm.hideSoftInputFromWindow(this.ed_stopSpeed.getWindowToken(), 0);
    	}
    }
    
    public void measureActionPerformed(){
		
		if(isMeasureStarted){
			// numberFormat is shared, and refreshLocation changes its digits, so it is set to
			// exactly one decimal before the result is formatted.
			manager.numberFormat.setMaximumFractionDigits(1);
    		manager.numberFormat.setMinimumFractionDigits(1);
			
    		tv_result.setText(manager.numberFormat.format(tachoService.getMeasureResult()));
    		button.setEnabled(true);
    		ed_startSpeed.setEnabled(true);
            ed_stopSpeed.setEnabled(true);
			tv_result.setTextColor(Color.GREEN);
			isMeasureStarted = false;
    		isMeasure = false;
			// Each callback creates a new player, with releasePlayer attached as its completion
			// listener.
			MediaPlayer mp = MediaPlayer.create(this, R.raw.stop);
    		mp.setOnCompletionListener(releasePlayer);
    		mp.start();
		}
		else{
			tv_result.setTextColor(Color.YELLOW);
			isMeasureStarted = true;
			MediaPlayer mp = MediaPlayer.create(this, R.raw.start);
    		mp.setOnCompletionListener(releasePlayer);
    		mp.start();
		}
		
	}
    
    public void refreshLocation(){
    	this.refreshSatStatus();
		speed = tachoService.getSpeed();
		
		// Shows two decimals below 100 and one from 100 up; for example, 45.678 shows as 45.68 and
		// 123.47 as 123.5.
		if(speed < 100){
    		manager.numberFormat.setMaximumFractionDigits(2);
    		manager.numberFormat.setMinimumFractionDigits(2);
    	}
    	else{
    		manager.numberFormat.setMaximumFractionDigits(1);
    		manager.numberFormat.setMinimumFractionDigits(1);
    	}
		tv_speed.setText(manager.numberFormat.format(speed));
    }

	public void refreshSatStatus(){
		if(tachoService.isValidAccuracy()){
			tv_speed.setTextColor(Color.GREEN);
			// Valid accuracy enables the button only when the form is filled and no run is active;
			// invalid accuracy always disables it.
			if(ed_startSpeed.getText().length() > 0 && ed_stopSpeed.getText().length() > 0 && !isMeasure){
				button.setEnabled(true);
			}
		}
		else{
			tv_speed.setTextColor(Color.RED);
			button.setEnabled(false);
		}
	}

	@Override
	public void ttsStatusChanged() {
		
	}

}
