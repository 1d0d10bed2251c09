/*
 * Alarm dialog with one button, which stops the owning AnchorGuard's guard and then closes itself.
 */
package de.zalsalin.android.tacho;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DialogAnchorAlarm extends Dialog {
	private AnchorGuard context;

    public DialogAnchorAlarm(AnchorGuard context) {
            super(context);
            this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
          setContentView(R.layout.anchoralarm);
          // With cancel and outside touches disabled, neither the back key nor a tap elsewhere can
          // close the alarm without stopping the guard.
          setCancelable(false);
          setCanceledOnTouchOutside(false);
          
          Button bu_stop = (Button) findViewById(R.id.bu_stop_alarm);
          View.OnClickListener bu_stop_clickListener = new View.OnClickListener() {
      		
      		@Override
      		public void onClick(View v) {
      			DialogAnchorAlarm.this.context.stopGuard();
      			DialogAnchorAlarm.this.dismiss();		
      		}
      		};
          bu_stop.setOnClickListener(bu_stop_clickListener);
    }
}
