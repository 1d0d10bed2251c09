/*
 * Shows an altitude value in a dialog that cannot be cancelled, and lets the user accept it,
 * calibrate the manager's GPS altitude to it, or reset that calibration. Each of the three buttons
 * closes the dialog. The constructor stores the manager and the value, onCreate binds the views,
 * and setAltitude keeps the shown text current while the dialog is open.
 */
package de.zalsalin.android.tacho;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.TachoManager;

public class DialogAltitude extends Dialog implements View.OnClickListener{

	private TachoManager 	manager;
	private Button 			bu_stop;
	private Button	 		bu_cal;
	private Button	 		bu_reset;
	private TextView 		tv_altitude;
	private double			altitude;
	private Typeface		font = null;
	
	public DialogAltitude(AndroidTacho context, double altitude) {
		super(context);
		// The digital font is loaded from the app's assets only when this preference is on.
		// Otherwise font stays null and the layout's own typeface is kept.
		if (TachoManager.getManager(context).getBooleanProperty(TachoManager.KEY_USEDIGITALFONT))
			font = Typeface.createFromAsset(context.getAssets(), "xdroid.ttf");
		
		manager = TachoManager.getManager(context);
		this.altitude = altitude;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
          setContentView(R.layout.altitudedialog);
          setCancelable(false);
          setCanceledOnTouchOutside(false);
          
         this.setTitle(R.string.la_accaltitude);
          
          bu_stop = (Button) findViewById(R.id.bu_alti_ok);
          bu_stop.setOnClickListener(this);
          
          bu_cal = (Button) findViewById(R.id.bu_alti_calibrate);
          bu_cal.setOnClickListener(this);
          
          bu_reset = (Button) findViewById(R.id.bu_alti_reset);
          bu_reset.setOnClickListener(this);
          
          tv_altitude = (TextView) findViewById(R.id.tv_alti_value);
          
          if (font != null) {
        	  tv_altitude.setTypeface(font);
        	  tv_altitude.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
          }

          paintAlitude(altitude);
          
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Repaints the stored value each time the dialog is shown again, so a value set through
    	// setAltitude appears.
    	paintAlitude(altitude);
    }
    
    /**
     * Requires onCreate to have run, because tv_altitude is bound there.
     */
    public void setAltitude(double altitude) {
    	this.altitude = altitude;
    	paintAlitude(altitude);
    }
    
    private void paintAlitude(double altitude) {
    	String alti;
    	// -100000 marks an unknown altitude
    	if (altitude == -100000.0)
    		alti = "???";
    	else
    		alti = manager.numberFormat0.format(altitude * manager.corr3)+ manager.str_unit3;
    	tv_altitude.setText(alti);
    }

	@Override
	public void onClick(View view) {
		if (view == bu_stop)
			dismiss();
		else if (view == bu_cal) {
			// Calibrates with the altitude last handed to the dialog, not with a newly read one.
			manager.setGpsCal(altitude);
			dismiss();
		} else if (view == bu_reset) {
			manager.resetGpsCal();
			dismiss();
		}
		
	}
}
