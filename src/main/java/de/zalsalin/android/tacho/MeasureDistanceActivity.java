/*
 * Runs a measurement in the service over a distance the user types in. onResume prefills a quarter
 * mile in the current unit. The start button unlocks only while the field is non-empty, the
 * service reports valid accuracy and no measurement is running. startMeasure hands the distance to
 * the service and plays a start sound; when the service finishes, it runs the registered
 * runnableMeasure, which shows the result in green, re-enables input and plays a stop sound.
 * onPause stops any running measurement and clears the output.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

public class MeasureDistanceActivity extends TachoActivity {
	private EditText ed_distance;
	private TextView tv_unit;
	private TextView tv_result;
	private TextView tv_distance;
	private TextView tv_unit2;
	private Button button;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.measuredistance);

        // KeepScreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Layout
        masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
        adView = (AdView) findViewById(R.id.adView);
        
        // Controls
		ed_distance = (EditText)findViewById(R.id.measuredist_ed_distance);
        tv_unit = (TextView)findViewById(R.id.measuredist_la_unit);
        tv_result = (TextView)findViewById(R.id.measuredist_tv_time);
        tv_distance = (TextView)findViewById(R.id.measuredist_tv_distance);
        tv_unit2 = (TextView)findViewById(R.id.measuredist_la_unit2);

        // button is assigned only after this listener is added; the text set in onResume fires it
        // after onCreate has finished, when button is set.
        ed_distance.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {
				// Checks the same conditions as refreshSatStatus except accuracy, which
				// refreshSatStatus enforces on its own calls.
				button.setEnabled(s.length() > 0 && tachoService!=null && !tachoService.isMeasureDistance());
			}
		});

        button = (Button)findViewById(R.id.measuredist_bu_start);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		tv_unit.setText(manager.str_unit3);
		tv_unit2.setText(manager.str_unit3);
		ed_distance.requestFocus();
		// 402.336 m is scaled by corr3 into the display unit and truncated, so a factor of 1 gives
		// 402 and a factor of 2 gives 804.
		int distance = (int)(402.336f * manager.corr3); // 402.336 m = 1/4 Meile
		ed_distance.setText(Integer.toString(distance));
		// The button is disabled after setText, which has already fired afterTextChanged, so it
		// waits for refreshSatStatus to report valid accuracy.
		button.setEnabled(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (tachoService!=null) {
			// Any running measurement is aborted here so it cannot complete while the screen is
			// hidden.
			tachoService.stopMeasureDistance();	
		}
		ed_distance.setEnabled(true);
		tv_result.setText("");
		tv_distance.setText("");
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow(ed_distance.getWindowToken(), 0);
	}

	public void serviceConnected() {
		// Registers the callback the service runs when a measurement completes.
		tachoService.setRunnableMeasure(new runnableMeasure());
	}

	public void refreshLocation() {
		if (tachoService.isMeasureDistance()) {
			tv_distance.setText(Integer.toString((int)tachoService.getMeasureDistance()));
		}
	}

	public void refreshSatStatus() {
		if (tachoService.isValidAccuracy()) {
			if (ed_distance.getText().length()>0 && tachoService!=null && !tachoService.isMeasureDistance())
				button.setEnabled(true);			
		} else {
			// Losing valid accuracy disables the button, even while a distance is entered.
			button.setEnabled(false);
		}
	}

	public void ttsStatusChanged() {
	}


	// [Button] Start Measure Distance
	public void startMeasure(View view) {
		if (tachoService!=null) {
			try {
				// A non-numeric, empty or out-of-range entry throws NumberFormatException before
				// the service or any view changes, so only the toast appears.
				tachoService.startMeasureDistance(Integer.parseInt(ed_distance.getText().toString()));
				button.setEnabled(false);
				ed_distance.setEnabled(false);
				tv_result.setTextColor(Color.YELLOW);
				// This yellow placeholder stays until measureActionPerformed writes the result.
				tv_result.setText("##.#");
				// Eingabefelder schließen
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow(ed_distance.getWindowToken(), 0);
				// Sound erzeugen
				MediaPlayer mp = MediaPlayer.create(this, R.raw.start);
				// Each sound gets its own MediaPlayer, which is handed to releasePlayer when
				// playback completes.
				mp.setOnCompletionListener(releasePlayer);
				mp.start();
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.str_invalidnumber, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Ausgabe 
	public void measureActionPerformed() {
		// Sets one decimal on the manager's shared numberFormat before formatting the result.
		manager.numberFormat.setMaximumFractionDigits(1);
		manager.numberFormat.setMinimumFractionDigits(1);
		tv_result.setText(manager.numberFormat.format(tachoService.getMeasureDistanceResult()));
		tv_result.setTextColor(Color.GREEN);
		tv_distance.setText(Integer.toString((int)tachoService.getMeasureDistance()));
		button.setEnabled(true);
		ed_distance.setEnabled(true);
		MediaPlayer mp = MediaPlayer.create(this, R.raw.stop);
		mp.setOnCompletionListener(releasePlayer);
		mp.start();
	}
	
	
	// Runnable
	public class runnableMeasure implements Runnable {
		/**
		 * Bridges the service's completion callback to measureActionPerformed.
		 */
		public void run() {
			measureActionPerformed();
		}
	}

}
