/*
 * Edits speed camera and speed warning settings. Flags come from TachoManager, while the camera
 * country list and the speed warning values are cursors fetched from the TachoManagerService
 * binder. onResume binds to that service and locks the warning checkbox and add button;
 * serviceConnected then fills both lists and unlocks the controls. It is called again after each
 * add or delete to rebuild the lists.
 */
package de.zalsalin.android.tacho;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.tools.DialogBuilder;
import de.zalsalin.android.tacho.tools.SpeedCamFileDownloader;

public class SpeedWarningsActivity extends ListActivity {

	public static final String TAG = "AndroidTacho";
	private CheckBox cb_useSpeedWarning;
	private CheckBox cb_useScWarning;
	private EditText ed_add;
	private ImageButton bu_add;

	private TachoManager manager;
	private Spinner sp_ScCountry;

	/**
	 * Null until the service connects; the checkbox, add and delete handlers call it directly, so
	 * they rely on onResume's binding having completed.
	 */
	protected TachoManagerService.TachoManagerBinder tachoService;
	private Intent serviceIntent;
	private ViewGroup masterLayout;
	private AdView adView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);

		serviceIntent = new Intent(this, TachoManagerService.class);

		setContentView(R.layout.speedwarningslist);

		cb_useScWarning = (CheckBox) findViewById(R.id.settings_cb_scwarning);
		sp_ScCountry = (Spinner) findViewById(R.id.settings_sp_scwarning);

		cb_useSpeedWarning = (CheckBox) findViewById(R.id.settings_cb_speedwarning);

		bu_add = (ImageButton) findViewById(R.id.bu_speedwarnings_add);
		ed_add = (EditText) findViewById(R.id.ed_speedwarnings_add);

		ed_add.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// The add button is enabled only while the field has text; addSpeedWarning still
				// checks for empty input.
				bu_add.setEnabled(s.length() > 0);
			}
		});

		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
		adView = (AdView) findViewById(R.id.adView);

	}

	@Override
	protected void onResume() {
		super.onResume();

		cb_useScWarning.setChecked(manager.isUseScWarning());

		// Locked until serviceConnected knows whether text to speech works and has loaded the
		// lists.
		cb_useSpeedWarning.setEnabled(false);
		bu_add.setEnabled(false);

		// Without BIND_AUTO_CREATE, the connection completes only once TachoManagerService is
		// running by other means; until then serviceConnected is not called and the controls stay
		// locked.
		if (!getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_NOT_FOREGROUND))
			Log.e(TAG, "TachoActivity: Service not bind!");
		else
			Log.d(TAG, "TachoActivity: Service bind!");

		masterLayout.setBackgroundResource(manager.getBackgrund());

		refreshAdStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			getApplicationContext().unbindService(mServiceConnection);
		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			tachoService = (TachoManagerService.TachoManagerBinder) service;
			serviceConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
	};

	public void serviceConnected() {

		try {
			final Cursor cursor = tachoService.getScCountries();
			startManagingCursor(cursor);

			// Finds the spinner position whose column 2 equals the stored region id, so a match in
			// the third row leaves iCounter at 2. iCounter stays -1 only when the cursor has no
			// rows; with rows but no match, the loop runs to the end and iCounter holds the last
			// index.
			int iCounter = -1;
			final int scRegionId = manager.getScRegionID();
			while (cursor.moveToNext()) {
				iCounter++;
				if (cursor.getInt(2) == scRegionId)
					break;
			}

			if (iCounter == -1)
				throw new Exception("Unknown SpeedCamCountryID in settings");

			// The search loop moved the cursor, so it is reset before the adapter reads it.
			cursor.moveToFirst();
			// SimpleCursorAdapter needs an _id column in the cursor, and that row id is the id
			// later passed to onItemSelected.
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
					cursor, new String[] { "name" }, new int[] { android.R.id.text1 });
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			sp_ScCountry.setAdapter(adapter);
			sp_ScCountry.setSelection(iCounter);
			final Context activity = this;
			sp_ScCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
					return;
				}

				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {

					switch (parent.getId()) {
					case R.id.settings_sp_scwarning:
						if (tachoService != null)
							try {
								// The adapter's row id is turned into a region id, and a camera
								// file download starts only when setScRegionID returns true.
								final int scRegionId = tachoService.getScCountryId(id);
								if (manager.setScRegionID(scRegionId)) {
									final SpeedCamFileDownloader SpeedCamUpdater = new SpeedCamFileDownloader(activity);
									SpeedCamUpdater.start();

								}

							} catch (final Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
						break;
					}
				}
			});

		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// Outside the try, so it runs even if the country list failed; the speed warning checkbox
		// becomes usable only when the service reports text to speech ready.
		if (tachoService.isTtsOk())
			cb_useSpeedWarning.setEnabled(true);

		cb_useSpeedWarning.setChecked(manager.isUseSpeedWarning());
		bu_add.setEnabled(ed_add.getText().length() > 0);

		try {
			// Alle Geschwindigkeiten abfragen
			final Cursor cursor = tachoService.getSpeedWarnings();
			startManagingCursor(cursor);

			// Eine Liste erzeugen.
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
					cursor, new String[] { "val" }, new int[] { android.R.id.text1 });
			setListAdapter(adapter);
		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// Each refresh registers the list again for long-press menus, which onContextItemSelected
		// handles.
		registerForContextMenu(getListView());

	}

	public void useSpeedWarningChanged(final android.view.View myview) {
		// The checkbox drives both the speed warning and text to speech flags in the manager and
		// pushes the speed warning state to the service.
		if (cb_useSpeedWarning.isChecked()) {
			manager.setUseSpeedWarning(true);
			tachoService.setSpeedWarning(true);

			manager.setUseTts(true);
			tachoService.setSpeedWarning(true);
		} else {
			manager.setUseSpeedWarning(false);
			tachoService.setSpeedWarning(false);

			manager.setUseTts(false);
			tachoService.setSpeedWarning(false);
		}
	}

	public void addSpeedWarning(final android.view.View myview) {
		try {
			final Editable ed = ed_add.getText();
			// Empty input is reported with a toast. Text that Float.parseFloat rejects throws, is
			// logged, and stays in the field; on success the field is cleared and serviceConnected
			// rebuilds the lists.
			if ((ed == null) || (ed.length() == 0)) {
				Toast.makeText(this, "Missing input!", Toast.LENGTH_LONG).show();
				return;
			}

			tachoService.addSpeedWarning(Float.parseFloat(ed.toString()));
			ed_add.setText("");
			serviceConnected();

		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void useScdWarningChanged(final android.view.View myview) {
		// Turning camera warnings on also asks the manager to update content files; turning them
		// off only clears the flag.
		if (cb_useScWarning.isChecked()) {
			manager.setUseScWarning(true);
			manager.updateContentFiles(this);
		} else {
			manager.setUseScWarning(false);
		}
	}

	public void refreshAdStatus() {
		// Works as refreshAdStatus in SettingsActivity does: removing the ad view lasts for this
		// instance because the field is nulled.
		if (manager.isAdFree()) {
			if (adView != null) {
				masterLayout.removeView(adView);
				adView = null;
			}
		} else {
			if (adView != null)
				adView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.speedwarningcontextmenue, menu);
	}

	/**
	 * Handles the selected entry of the speed warning context menu.
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean rc = false;

		try {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) {
			// info.id is the row id of the long-pressed list item from the cursor adapter, and
			// after the delete serviceConnected reloads the list. Any failure is logged and shown
			// in an error dialog, and the method returns false.
			case R.id.mi_swlist_delete:
				tachoService.deleteSpeedWarning(info.id);
				serviceConnected();
				rc = true;
				break;

			case R.id.mi_swlist_cancel:
				rc = super.onContextItemSelected(item);
				break;
			default:
				rc = super.onContextItemSelected(item);
			}

		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
			DialogBuilder.getErrorDialog(this, e).show();
		}

		return rc;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean bRet;
		switch (item.getItemId()) {
		case R.id.mi_mainview:
			final Intent myIntent = new Intent(this, AndroidTacho.class);
			startActivity(myIntent);
			bRet = true;
			break;
		case R.id.mi_help:
			final Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}
}
