/*
 * Full-screen speed display in a digital font from the app's assets, with an optional extended row
 * showing the main cyclometer distance and a timer or clock. The speed text is sized to fill its
 * view's height without "555" exceeding the screen width. Sizing is retried until the view has a
 * height. With the extended row on, a one-second Timer posts ticks to the UI thread. Each tick
 * refreshes the timer text, and also refreshes the location if no update came for two seconds.
 * onPause cancels that timer.
 */
package de.zalsalin.android.tacho;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.Timer;
import java.util.TimerTask;

public class HudActivity extends TachoActivity {

	private TextView			tvSpeed;
	private TextView			tvCyclometer;
	private TextView			tvTimer; 
	private boolean				setFontSize = false;
	private boolean				alternateTimer = false;
	private LinearLayout		layout;
	private LinearLayout		mainlayout;
	/**
	 * Flips on each tick while the service is present. With alternateTimer on, the ticks alternate
	 * between clock and trip timer, starting with the clock.
	 */
	boolean						alternateCounter = true;
	/**
	 * Time of the last location refresh. Ticks refresh the location themselves only when regular
	 * updates have stalled for more than 2000 ms.
	 */
	private long				lastUpdate = System.currentTimeMillis(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!manager.getBooleanProperty(TachoManager.KEY_HUDSTATUSBAR)){
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
		              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		screenDensity = this.getResources().getDisplayMetrics().density;
		
		Typeface font;
		font = Typeface.createFromAsset(getAssets(), "xdroid_hud2.ttf");
		setContentView(R.layout.hud2);
		
		tvSpeed = (TextView) findViewById(R.id.hud_tv_speed);
		tvSpeed.setTypeface(font);
		
		tvCyclometer = (TextView)findViewById(R.id.hud_tv_cyclometer);
		tvCyclometer.setTypeface(font);
		
		tvTimer = (TextView)findViewById(R.id.hud_tv_timer);
		tvTimer.setTypeface(font);
		
		layout = (LinearLayout) findViewById(R.id.hud_layout);
		mainlayout = (LinearLayout) findViewById(R.id.hud_mainlayout);
		
		// With the extended HUD off, the row is removed and serviceConnected never starts the
		// timer.
		if (!manager.getBooleanProperty(TachoManager.KEY_SHOWEXTHUD))
			mainlayout.removeView(layout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag makes the next refresh or tick fit the speed text again.
		setFontSize = false;
		alternateTimer = manager.getBooleanProperty(TachoManager.KEY_ALTERNATETIMER);
		setFontColor();
	}
	
	private Timer myTimer;
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the timer's background thread. A cancelled Timer cannot be rescheduled, so
		// serviceConnected creates a new one.
		if (myTimer != null)
			myTimer.cancel();
	}
	
	@Override
	public void serviceConnected() {
		
		if (manager.getBooleanProperty(TachoManager.KEY_SHOWEXTHUD)) {
			myTimer = new Timer(); 
		
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					TimerMethod();
				}
	
			}, 0, 1000);
		}
		refreshLocation();
		refreshSatStatus();
	}

	private void TimerMethod() {
	    // The TimerTask runs on the Timer's own thread, so view updates are posted to the UI
	    // thread.
	    runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			
			if (!setFontSize)
				setFontSize();
			
			long actualTime = System.currentTimeMillis();
			if ((actualTime-lastUpdate > 2000) && tachoService != null) {
				refreshLocation();
				lastUpdate = actualTime;
				}
			
			if (tachoService!=null) {
				if (alternateTimer && alternateCounter)
					tvTimer.setText(manager.getClockString());
				else
					tvTimer.setText(tachoService.getTimerString());
			
				alternateCounter = !alternateCounter;
			}
		}
	};
	
	@Override
	public void refreshLocation() {
		if (!setFontSize)
			setFontSize();
		
		if (tachoService != null) {
			tvSpeed.setText(tachoService.getSpeedString(true));
			// Sets three fraction digits on the manager's format object, so 12.5 shows as
			// "12.500". The setting stays on that object for any other code that uses it.
			manager.numberFormat.setMaximumFractionDigits(3);
			manager.numberFormat.setMinimumFractionDigits(3);
			tvCyclometer.setText(manager.numberFormat.format(tachoService.getMainCyclometer()));
		}
		lastUpdate = System.currentTimeMillis();
	}

	@Override
	public void refreshSatStatus() {

	}

	@Override
	public void ttsStatusChanged() {

	}
	
	float screenDensity;
	
	private void setFontSize() {
		
		float maxSize;
		float minSize;
		
		float actualLength;
		
		//Get max height of Speedview...
		int h = tvSpeed.getHeight();
		
		if (h != 0) {
			// Pixel height divided by density gives the starting size: 300 px at density 2 gives
			// 150.
			maxSize = h/screenDensity;
			
			tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
			actualLength = tvSpeed.getPaint().measureText("555");
			float screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
			
			while(actualLength > screenWidth) {
				// Shrinks the size by the overshoot ratio. For example, text 900 px wide on a 720
				// px screen gives 150 / 1.25 = 120, and the loop repeats until the text fits.
				minSize = maxSize / (actualLength / screenWidth);
				tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
				actualLength = tvSpeed.getPaint().measureText("555");
				maxSize = minSize;
			}
			
			// This placeholder stays until the next location refresh writes the real speed.
			tvSpeed.setText("---");
			setFontSize = true;
		}
	}
	
	private void setFontColor () {
		int fontColor = manager.getHudFontColor();
		
		tvSpeed.setTextColor(fontColor);
		tvCyclometer.setTextColor(fontColor);
		tvTimer.setTextColor(fontColor);
	}

}
