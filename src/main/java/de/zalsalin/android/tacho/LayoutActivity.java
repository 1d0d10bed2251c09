/*
 * Settings screen that loads the stored layout preferences into spinners, text fields and check
 * boxes on each resume, and writes every change straight back through TachoManager. One shared
 * spinner listener tells the three spinners apart by view id; the two size fields are saved when
 * the keyboard's Done action fires and again in onPause; check boxes are matched to their boolean
 * keys by view id. onCreate has to run first, because it looks up every widget that onResume,
 * onPause and the listeners use. Both the ad banner and the extra-features section follow
 * manager.isAdFree().
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.billing.MyBillingServiceListener;
import de.zalsalin.android.tacho.data.TachoManager;

public class LayoutActivity extends Activity implements MyBillingServiceListener {

	private TachoManager manager;
	private ViewGroup masterLayout;
	private AdView adView;

	private Spinner sp_bg;
	private Spinner sp_displayLock;
	private EditText ed_ptsize;
	private Spinner sp_mapFontSize;
	private EditText ed_mapspeedosize;
	
	private LinearLayout layout_features;
	private TableRow row_features;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);

		setContentView(R.layout.layout);

		// bg
		sp_bg = (Spinner) findViewById(R.id.settings_sp_bg);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.array_bg,
				android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_bg.setAdapter(adapter1);
		// The same listener class serves all three spinners and picks the setting to change from
		// the spinner's view id.
		sp_bg.setOnItemSelectedListener(new mOnItemSelectedListener());

		// display lock
		sp_displayLock = (Spinner) findViewById(R.id.settings_sp_displaylock);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.array_displaylock,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_displayLock.setAdapter(adapter2);
		sp_displayLock.setOnItemSelectedListener(new mOnItemSelectedListener());
		
		// features
		layout_features = (LinearLayout)findViewById(R.id.settings_layout_features);
		row_features = (TableRow)findViewById(R.id.settings_row_features);

		// text pt size
		ed_ptsize = (EditText) findViewById(R.id.settings_ed_ptsize);
		ed_ptsize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Empty text is skipped so nothing is parsed, and handled stays false.
					// Non-digit text or a number too large for int makes Integer.parseInt throw.
					if (v.getText().length() > 0) {
						TachoManager.setIntegerProperty(TachoManager.KEY_WINDOWTEXTSIZE, Integer.parseInt(ed_ptsize
								.getText().toString()));
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// The keyboard is hidden only after a value has been stored.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						handled = true;
					}
				}
				// Returning false lets the framework run its default handling for the action.
				return handled;
			}
		});
		
		// map font size
		sp_mapFontSize = (Spinner) findViewById(R.id.settings_sp_mapfontsize);
		ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.array_mapfontsize,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_mapFontSize.setAdapter(adapter3);
		sp_mapFontSize.setOnItemSelectedListener(new mOnItemSelectedListener());
		
		// map speedo size
		ed_mapspeedosize = (EditText) findViewById(R.id.settings_ed_mapspeedosize);
		ed_mapspeedosize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (v.getText().length() > 0) {
						TachoManager.setIntegerProperty(TachoManager.KEY_MAPSPEEDOSIZE, Integer.parseInt(ed_mapspeedosize
								.getText().toString()));
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						handled = true;
					}
				}
				return handled;
			}
		});

		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);

		// ad
		adView = (AdView) findViewById(R.id.adView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Index 2 of each KEYS_BOOLEAN entry holds a view id as a decimal string. Ids not present
		// in this layout give null and are skipped, so one key table can serve screens that show
		// only some of the check boxes.
		for (int i = 0; i < TachoManager.KEYS_BOOLEAN.length; i++) {
			String[] key = TachoManager.KEYS_BOOLEAN[i];
			CheckBox cb = (CheckBox) findViewById(Integer.parseInt(key[2]));
			if (cb != null) {
				cb.setChecked(manager.getBooleanProperty(key));
			}
		}

		// Selecting a position can fire mOnItemSelectedListener, which then only stores the value
		// it was given again.
		sp_bg.setSelection(manager.getBackgrundID(), true);
		sp_displayLock.setSelection(manager.getDisplayLock(), true);
		// 60 is the text size shown when no value has been stored.
		ed_ptsize.setText(Integer.toString(TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWTEXTSIZE, 60)));
		// The stored map font size starts at 1 and spinner positions start at 0. A stored 3
		// selects position 2, and the listener adds the 1 back.
		sp_mapFontSize.setSelection(manager.getMapFontSize() - 1, true);
		ed_mapspeedosize.setText(Integer.toString(manager.getMapSpeedoSize()));
		
		// The extra-features rows are shown only when the ad-free status is set.
		if (manager.isAdFree()) {
			layout_features.setVisibility(View.VISIBLE);
			row_features.setVisibility(View.VISIBLE);
		} else {
			layout_features.setVisibility(View.GONE);
			row_features.setVisibility(View.GONE);
		}

		masterLayout.setBackgroundResource(manager.getBackgrund());

		refreshAdStatus();
	}

	/**
	 * Callback from MyBillingServiceListener; the ad status is checked in onResume instead.
	 */
	public void billingServiceConnected() {
		// do nothing
	}

	@Override
	public void refreshAdStatus() {
		// Once removed, adView is set to null, so later calls skip it and the banner stays gone
		// for the life of this instance.
		if (manager.isAdFree()) {
			if (adView != null) {
				masterLayout.removeView(adView);
				adView = null;
			}
		} else {
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This stores values typed without pressing Done. Empty fields are skipped, which keeps
		// the previously saved value.
		if (ed_ptsize.getText().length() > 0) {
			TachoManager.setIntegerProperty(TachoManager.KEY_WINDOWTEXTSIZE, Integer.parseInt(ed_ptsize.getText()
					.toString()));
		}
		if (ed_mapspeedosize.getText().length() > 0) {
			TachoManager.setIntegerProperty(TachoManager.KEY_MAPSPEEDOSIZE, Integer.parseInt(ed_mapspeedosize.getText()
					.toString()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// b stays true for the two handled items; any other id is passed to the superclass, which
		// decides the result.
		boolean b = true;

		switch (item.getItemId()) {
		case R.id.mi_mainview:
			Intent intent = new Intent(this, AndroidTacho.class);
			startActivity(intent);
			break;
		case R.id.mi_help:
			Intent intent2 = new Intent(this, HelpActivity.class);
			startActivity(intent2);
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	class mOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			switch (parent.getId()) {
			case R.id.settings_sp_bg:
				manager.setBackgrundID(pos);
				break;
			case R.id.settings_sp_displaylock:
				manager.setDisplayLock(pos);
				break;
			case R.id.settings_sp_mapfontsize:
				// Converts the zero-based position back to the one-based size, e.g. position 0
				// stores 1.
				manager.setMapFontSize(pos + 1);
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	public void checkBoxChanged(View v) {
		if (v instanceof CheckBox) {
			for (int i = 0; i < TachoManager.KEYS_BOOLEAN.length; i++) {
				String[] key = TachoManager.KEYS_BOOLEAN[i];
				// The loop does not stop at a match, so every entry carrying this view id gets the
				// new value.
				if (Integer.parseInt(key[2]) == v.getId()) {
					// The stored flag mirrors the box's new checked state.
					if (((CheckBox) v).isChecked()) {
						manager.setBooleanProperty(key, true);
					} else {
						manager.setBooleanProperty(key, false);
					}
				}
			}
		}
	}
}
