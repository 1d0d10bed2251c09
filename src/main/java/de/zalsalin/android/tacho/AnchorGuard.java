/*
 * Runs the anchor guard screen: the user stores the current position as the anchor, enters an
 * allowed drift distance and starts or stops the guard, and all of this state lives in
 * tachoService rather than in the activity. onResume locks the inputs, and refreshSatStatus
 * unlocks them once the service reports valid accuracy. serviceConnected mutes any running alarm
 * and copies the service state into the controls. On each location update, refreshLocation shows
 * the distance and bearing from the anchor and opens the alarm dialog when a running guard sees
 * the drift exceeded.
 */
package de.zalsalin.android.tacho;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdView;

/**
 * this activity takes care of the anchor guard function.
 */
public class AnchorGuard extends TachoActivity {
    /**
     * Dialog id that refreshLocation passes to showDialog and that onCreateDialog maps to
     * DialogAnchorAlarm.
     */
    static final int DIALOG_ALERT = 1;

    private ToggleButton bu_start, bu_set;
    private EditText ed_distance;
    private TextView la_unit;
    private TextView tv_drift;
    private CheckBox cb_powersave;

    /**
     * this method loads the Android Tacho's anchor GUI according to layout/anchor.xml's
     * specification
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
	// databinding / layout linking
	super.onCreate(savedInstanceState);
	setContentView(R.layout.anchor);
	// set powersave checkbox
	cb_powersave = (CheckBox) findViewById(R.id.cb_powersave);
	bu_start = (ToggleButton) findViewById(R.id.anchor_bu_start);
	bu_set = (ToggleButton) findViewById(R.id.anchor_bu_set);
	ed_distance = (EditText) findViewById(R.id.ed_distance);
	// disable the start button if there is no distance value
	ed_distance.addTextChangedListener(new TextWatcher() {
	    public void onTextChanged(final CharSequence s, final int start,
		    final int before, final int count) {
	    }

	    public void beforeTextChanged(final CharSequence s,
		    final int start, final int count, final int after) {
	    }

	    public void afterTextChanged(final Editable s) {
		// Start is usable only while the field holds text, but refreshSatStatus can still disable
		// it while accuracy is not valid.
		bu_start.setEnabled(s.length() > 0);
	    }
	});
	la_unit = (TextView) findViewById(R.id.la_anchor_unit);
	tv_drift = (TextView) findViewById(R.id.tv_drift);
	masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
	adView = (AdView) findViewById(R.id.adView);
    }

    /** callback when power mode changes. */
    public void powerModeChanged(final View v) {
	cb_powersave = (CheckBox) findViewById(R.id.cb_powersave);
	cb_powersave.isChecked();
    }

    @Override
    protected void onPause() {
	super.onPause();
    }

    @Override
    protected void onResume() {
	// Every resume starts with the inputs locked; only refreshSatStatus turns them back on, after
	// the service confirms valid accuracy.
	la_unit.setText(manager.str_unit3);
	// set elements to disabled as long as the accuracy is not met
	ed_distance.setEnabled(false);
	bu_set.setEnabled(false);
	bu_start.setEnabled(false);
	super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle b) {
	Dialog ret;
	// Any id other than DIALOG_ALERT yields null, so no dialog is built for it.
	switch (id) {
	case DIALOG_ALERT:
	    ret = new DialogAnchorAlarm(this);
	    break;
	default:
	    ret = null;
	}
	return ret;
    }

    @Override
    public void serviceConnected() {
	// ggf. Alarm stoppen.
	tachoService.muteAnchorAlarm();
	// The view sync runs after muting, so the controls reflect the service state whether or not a
	// guard is still running.
	setRunningViewStatus();
	refreshLocation();
	refreshSatStatus();
    }

    /**
     * Mirrors service state into the controls: the set toggle is checked exactly when an anchor is
     * stored. The distance text is overwritten only for a positive stored drift, so a zero drift
     * keeps what the user typed. The field is locked while the guard runs.
     */
    private void setRunningViewStatus() {
	if (tachoService.getAnchorLocation() == null) {
	    bu_set.setChecked(false);
	} else {
	    bu_set.setChecked(true);
	}
	int drift = tachoService.getAnchorDrift();
	if (drift > 0) {
	    ed_distance.setText(Integer.toString(drift));
	}
	if (tachoService.isRunAnchorGuard()) {
	    ed_distance.setEnabled(false);
	    bu_start.setChecked(true);
	} else {
	    ed_distance.setEnabled(true);
	    bu_start.setChecked(false);
	}
    }

    @Override
    public void refreshSatStatus() {
	if (tachoService.isValidAccuracy()) {
	    ed_distance.setEnabled(true);
	    bu_set.setEnabled(true);
	    // The start button also needs a distance, matching the rule in the text watcher.
	    if (ed_distance.getText().length() > 0) {
		bu_start.setEnabled(true);
	    }
	} else {
	    ed_distance.setEnabled(false);
	    bu_set.setEnabled(false);
	    bu_start.setEnabled(false);
	}
    }

    @Override
    public void refreshLocation() {
	if (tachoService.getAnchorLocation() != null) {
	    String text;
	    float[] results = new float[3];
	    // distanceBetween writes the distance in metres to results[0] and the initial bearing to
	    // results[1]; the distance is multiplied by manager.corr3 to get the unit shown in
	    // str_unit3. The int cast truncates, so a converted 25.7 displays as 25.
	    Location.distanceBetween(tachoService.getAnchorLocation()
		    .getLatitude(), tachoService.getAnchorLocation()
		    .getLongitude(), tachoService.getLocation().getLatitude(),
		    tachoService.getLocation().getLongitude(), results);
	    if (results.length < 2) {
		text = Integer.toString((int) (results[0] * manager.corr3))
			+ " " + manager.str_unit3;
	    } else {
		text = Integer.toString((int) (results[0] * manager.corr3))
			+ " "
			+ manager.str_unit3
			+ " "
			+ manager.getBearingString(results[1]);
	    }
	    tv_drift.setText(text);
	    // The alarm compares the untruncated converted distance with the drift the user entered in
	    // the same unit: with a drift of 30, a reading of 30.4 shows as 30 but still raises the
	    // alarm.
	    if (tachoService.isRunAnchorGuard() && results[0] * manager.corr3 > tachoService.getAnchorDrift()) showDialog(DIALOG_ALERT);
	}
    }

    /**
     * tries to store the current location to be used as anchor position in the guard function.
     */
    public void setLocation(final View v) {
	try {
	    if (tachoService.getLocation() != null) {
		tachoService.setAnchorLocation(tachoService.getLocation());
		setRunningViewStatus();
		Toast.makeText(
			this,
			this.getString(R.string.str_anchorlocstore),
			Toast.LENGTH_LONG).show();
	    }
	} catch (Exception e) {
	    // Any failure while storing is only logged, and the toast is skipped.
	    Log.e(AnchorGuard.class.getSimpleName(), e.getLocalizedMessage(),
		    e);
	}
    }

    /** starts or stops the anchor alarm. */
    public void startStopGuard(final View v) {
	// The toggle has already flipped when this runs, so checked means the user asked to start; a
	// failed start flips it back.
	if (bu_start.isChecked()) {
	    if (!startGuard()) {
		bu_start.setChecked(false);
	    }
	} else {
	    stopGuard();
	}
    }

    /**
     * Returns false without starting when the distance is empty, when no anchor and no current
     * location exist, or when the text is not an integer. With no stored anchor, the current
     * position becomes the anchor.
     */
    private boolean startGuard() {
	boolean started = false;
	Editable ed = ed_distance.getText();
	if (ed == null || ed.length() == 0) {
	    Toast.makeText(this, this.getString(R.string.str_firstinputdrift),
		    Toast.LENGTH_LONG).show();
	    return started;
	}
	if (tachoService.getAnchorLocation() == null) {
	    if (tachoService.getLocation() != null) {
		// there's no anchor position set by the user, but there's at
		// least the current position. Use this as anchor coordinates.
		tachoService.setAnchorLocation(tachoService.getLocation());
	    } else {
		// exit without starting the guard
		return started;
	    }
	}
	try {
	    // Input such as "12a" throws here; by then the fallback above may already have stored an
	    // anchor, even though the guard stays off.
	    tachoService.setAnchorDrift(Integer.parseInt(ed.toString()));
	} catch (NumberFormatException e) {
	    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	    return started;
	}
	tachoService.setRunAnchorGuard(true);
	setRunningViewStatus();
	started = true;
	return started;
    }

    /** stops the anchor alarm. */
    public void stopGuard() {
	tachoService.muteAnchorAlarm();
	// Clearing the anchor means the next start uses the current position unless the user sets one
	// again.
	tachoService.setAnchorLocation(null);
	tachoService.setRunAnchorGuard(false);
	tv_drift.setText("");
	setRunningViewStatus();
    }

    @Override
    public void ttsStatusChanged() {
    }
}
