/*
 * Shows and edits the app's settings: onResume reads current values from the shared TachoManager,
 * and the spinner, checkbox and button handlers wired in the layout write each change back through
 * it. Colour choices go through DialogColorPicker, which reports back via colorChanged with the
 * dialog id as request code. While resumed, the activity is bound to the billing service, whose
 * binder gets a runnableBilling and messageHandler so it can trigger refreshAdStatus. The auto car
 * dock option also enables or disables CarDockActivity as a package component.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.billing.MyBillingService;
import de.zalsalin.android.tacho.billing.MyBillingServiceListener;
import de.zalsalin.android.tacho.data.TachoManager;

public class SettingsActivity extends Activity implements MyBillingServiceListener,
		DialogColorPicker.OnColorChangedListener {
	private Spinner sp_unit;
	private Button bu_colorDay;
	private Button bu_colorNight;
	private Spinner sp_gpsintervall;
	private CheckBox cb_autoCarDockOn;
	private CheckBox cb_adfree;
	private TableRow tr_adfree;
	private CheckBox cb_localads;
	private TableRow tr_specsetdescr;
	private View tv_specsetdescr;

	private TachoManager manager;
	private ViewGroup masterLayout;

	private AdView adView;

	private static final String TAG = "AndroidTacho";

	/**
	 * Created in a field initializer, so it is tied to the thread that constructs the activity,
	 * which is the main thread; the billing binder receives it in onServiceConnected.
	 */
	protected final Handler messageHandler = new Handler();
	/**
	 * Set only in onServiceConnected after the bind in onResume completes; clickAdFree calls into
	 * it, so it depends on that connection being up.
	 */
	protected MyBillingService.BillingServiceBinder billingService;
	protected Intent billingServiceIntent;
	protected ProgressDialog mProgressDialog;

	/**
	 * Shared by both spinners and told apart by the parent's view id; the spinner position is
	 * passed on unchanged.
	 */
	class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Method not implemented
		 */
		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			return;

		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {

			switch (parent.getId()) {
			case R.id.settings_sp_unit:
				setUnit(pos);
				break;
			case R.id.settings_sp_gpsintervall:
				setGpSIntervall(pos);
				break;
			}

		}
	}

	/**
	 * On connect it stores the binder, hands it the runnable and handler it uses to call back into
	 * this activity, then calls the billingServiceConnected hook, which does nothing here.
	 */
	protected ServiceConnection billingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			billingService = (MyBillingService.BillingServiceBinder) service;
			billingService.setRunnableBilling(new runnableBilling());
			billingService.setActivityCallbackHandler(messageHandler);
			billingServiceConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName cName) {
		}
	};

	/* Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);

		setContentView(R.layout.settings);

		final SpinnerOnItemSelectedListener selectItemListener = new SpinnerOnItemSelectedListener();

		sp_unit = (Spinner) findViewById(R.id.settings_sp_unit);
		// The order of entries in array_unit must match the position mapping in setUnit: 0, 1 and
		// 2 for kilometres, miles and nautical miles.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_unit,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_unit.setAdapter(adapter);
		sp_unit.setOnItemSelectedListener(selectItemListener);

		cb_adfree = (CheckBox) findViewById(R.id.settings_adfree);
		tr_adfree = (TableRow) findViewById(R.id.settings_tc_adfree);
		cb_localads = (CheckBox) findViewById(R.id.settings_cb_localads);
		tr_specsetdescr = (TableRow) findViewById(R.id.settings_tr_specialsettings);
		tv_specsetdescr = findViewById(R.id.settings_tv_specialsettings);

		bu_colorDay = (Button) findViewById(R.id.settings_bu_colorday);
		bu_colorNight = (Button) findViewById(R.id.settings_bu_colornight);

		sp_gpsintervall = (Spinner) findViewById(R.id.settings_sp_gpsintervall);
		final ArrayAdapter<CharSequence> gpsIntervallAdapter = ArrayAdapter.createFromResource(this, R.array.array_gpsintervall,
				android.R.layout.simple_spinner_item);
		gpsIntervallAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_gpsintervall.setAdapter(gpsIntervallAdapter);
		sp_gpsintervall.setOnItemSelectedListener(selectItemListener);

		cb_autoCarDockOn = (CheckBox) findViewById(R.id.settings_cb_autocardock);

		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);

		adView = (AdView) findViewById(R.id.adView);

		billingServiceIntent = new Intent(this, MyBillingService.class);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// init checkboxes
		String[] key;
		CheckBox cb;
		// Each KEYS_BOOLEAN entry carries the id of its checkbox as a decimal string at index 2,
		// and ids without a checkbox in this layout give null and are skipped. A non-numeric entry
		// would make parseInt throw here, where nothing catches it.
		for (int i = 0; i < manager.KEYS_BOOLEAN.length; i++) {
			key = manager.KEYS_BOOLEAN[i];
			cb = (CheckBox) findViewById(Integer.parseInt(key[2]));
			if (cb != null)
				cb.setChecked(manager.getBooleanProperty(key));
		}

		cb_autoCarDockOn.setChecked(manager.getBooleanProperty(TachoManager.KEY_AUTOCARDOCK));

		// init spinner
		sp_unit.setSelection(manager.unit, true);
		// The stored unit and GPS interval key are used directly as spinner positions, so they
		// must lie within the ranges of array_unit and array_gpsintervall.
		sp_gpsintervall.setSelection(manager.gpsintervallKey, true);

		bu_colorDay.setBackgroundColor(manager.getFontColor(true));
		bu_colorNight.setBackgroundColor(manager.getFontColor(false));

		masterLayout.setBackgroundResource(manager.getBackgrund());

		// This binds through the application context, so onPause must unbind through the same
		// context. BIND_AUTO_CREATE starts the billing service if it is not running yet, so
		// billingService is set for the ad-free option.
		getApplicationContext().bindService(billingServiceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);

		// Runs before the billing connection exists, so the ad controls show the manager's stored
		// ad-free state right away.
		refreshAdStatus();
	}

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		// Runs once per dialog id, and unknown ids return null. The initial colour passed here is
		// refreshed by onPrepareDialog on every later showDialog.
		Dialog dialog = null;
		switch (id) {
		case TachoManager.DIALOG_COLOR_DAY:
			dialog = new DialogColorPicker(this, this, manager.getFontColor(true), TachoManager.DIALOG_COLOR_DAY);
			break;
		case TachoManager.DIALOG_COLOR_NIGHT:
			dialog = new DialogColorPicker(this, this, manager.getFontColor(false), TachoManager.DIALOG_COLOR_NIGHT);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		// Runs before each display of a managed dialog, so a picker reopened after a colour change
		// or reset starts from the current colour rather than the one it was created with.
		switch (id) {
		case TachoManager.DIALOG_COLOR_DAY:
			((DialogColorPicker) dialog).setInits(this, this, manager.getFontColor(true), TachoManager.DIALOG_COLOR_DAY);
			break;
		case TachoManager.DIALOG_COLOR_NIGHT:
			((DialogColorPicker) dialog).setInits(this, this, manager.getFontColor(false), TachoManager.DIALOG_COLOR_NIGHT);
			break;
		default:
			break;
		}

	}

	public void billingServiceConnected() {
	}

	@Override
	public void refreshAdStatus() {
		// When ad-free, the ad view is removed from the layout and the field is nulled, so later
		// calls skip it for the life of this instance. The ad-free box is checked and locked,
		// local ads are cleared and locked, and the special settings description is removed.
		if (manager.isAdFree()) {
			cb_adfree.setEnabled(false);
			cb_adfree.setChecked(true);
			if (adView != null) {
				masterLayout.removeView(adView);
				adView = null;
			}

			cb_localads.setEnabled(false);
			cb_localads.setChecked(false);

			tr_specsetdescr.removeView(tv_specsetdescr);

		} else {
			// When not ad-free, the ad-free box stays clickable and unchecked for clickAdFree, any
			// remaining ad view is shown, and local ads follow the stored KEY_LOCALIZEDADS value.
			cb_adfree.setEnabled(true);
			cb_adfree.setChecked(false);

			if (adView != null)
				adView.setVisibility(View.VISIBLE);

			cb_localads.setEnabled(true);
			cb_localads.setChecked(manager.getBooleanProperty(TachoManager.KEY_LOCALIZEDADS));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unbinds through the application context to match the bind in onResume; if no binding is
		// registered, Android throws, and the exception is logged instead of failing the pause.
		try {
			getApplicationContext().unbindService(billingServiceConnection);
		} catch (final Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void setUnit(final int unitId) {
		// Maps a spinner position to a unit constant: 1 gives miles, 2 gives nautical miles, and 0
		// or any other position gives kilometres.
		switch (unitId) {
		case 0:
			manager.setUnit(this, TachoManager.UNIT_KILOMETER);
			break;
		case 1:
			manager.setUnit(this, TachoManager.UNIT_MILES);
			break;
		case 2:
			manager.setUnit(this, TachoManager.UNIT_NAUTICMILES);
			break;
		default:
			manager.setUnit(this, TachoManager.UNIT_KILOMETER);
			break;
		}

	}

	private void setGpSIntervall(final int intervallId) {
		manager.setGpsIntervall(intervallId);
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

	/**
	 * Checkbox onClick handler from the layout. The manager's doCheckBoxChanged decides first, and
	 * only when it returns true is the new state written to each KEYS_BOOLEAN entry whose view id
	 * matches this checkbox. Errors are logged, and the box keeps its toggled state.
	 */
	public void checkBoxChanged(final android.view.View myview) {
		if (myview instanceof CheckBox) {
			try {
				final boolean bChecked = ((CheckBox) myview).isChecked();
				String[] key;
				if (manager.doCheckBoxChanged(myview.getId(), bChecked))
					for (int i = 0; i < manager.KEYS_BOOLEAN.length; i++) {
						key = manager.KEYS_BOOLEAN[i];
						if (Integer.parseInt(key[2]) == myview.getId()) {
							if (bChecked)
								manager.setBooleanProperty(key, true);
							else
								manager.setBooleanProperty(key, false);
						}
					}
			} catch (final Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public void configSpeedWarnings(final android.view.View myview) {
		final Intent myIntent = new Intent(this, SpeedWarningsActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Handed to the billing binder in onServiceConnected so billing events can refresh the ad
	 * controls; if posted through messageHandler, it runs on the main thread, where view changes
	 * are allowed.
	 */
	public class runnableBilling implements java.lang.Runnable {
		public void run() {
			refreshAdStatus();
		}
	}

	/**
	 * Starts a purchase when the binder reports billing support, and otherwise shows a toast.
	 * refreshAdStatus runs right after the request, so the checkbox is reset to the manager's
	 * current state until the binder's runnable refreshes it again.
	 */
	public void clickAdFree(final android.view.View myview) {
		if (billingService.isBillingSupported())
			billingService.purchase(this, null);
		else
			Toast.makeText(this, "InAppBilling not supported!", Toast.LENGTH_SHORT).show();

		refreshAdStatus();
	}

	public void colorDayClicked(final android.view.View myview) {
		showDialog(TachoManager.DIALOG_COLOR_DAY);
	}

	public void colorNightClicked(final android.view.View myview) {
		showDialog(TachoManager.DIALOG_COLOR_NIGHT);
	}

	public void colorDefaultClicked(final android.view.View myview) {
		manager.resetFontColorToDefault();
		bu_colorDay.setBackgroundColor(manager.getFontColor(true));
		bu_colorNight.setBackgroundColor(manager.getFontColor(false));
		Toast.makeText(this, R.string.str_colordefault, Toast.LENGTH_SHORT).show();
	}

	/**
	 * rc is the id given to DialogColorPicker in onCreateDialog or onPrepareDialog and selects the
	 * day or night colour; other values are ignored.
	 */
	public void colorChanged(final int iColor, final int rc) {
		switch (rc) {
		case TachoManager.DIALOG_COLOR_DAY:
			manager.setFontColor(true, iColor);
			bu_colorDay.setBackgroundColor(manager.getFontColor(true));
			Toast.makeText(this, R.string.str_setcolorday, Toast.LENGTH_SHORT).show();
			break;
		case TachoManager.DIALOG_COLOR_NIGHT:
			manager.setFontColor(false, iColor);
			bu_colorNight.setBackgroundColor(manager.getFontColor(false));
			Toast.makeText(this, R.string.str_setcolornight, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public void autoCarDockOnClicked(final android.view.View myview) {
		int carDockMode;
		// The checkbox state is stored under KEY_AUTOCARDOCK and mirrored in the enabled state of
		// CarDockActivity, so that component is enabled only while the option is on.
		if (cb_autoCarDockOn.isChecked()) {
			manager.setBooleanProperty(TachoManager.KEY_AUTOCARDOCK, true);
			carDockMode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		} else {
			manager.setBooleanProperty(TachoManager.KEY_AUTOCARDOCK, false);
			carDockMode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		// DONT_KILL_APP keeps the app's process alive when the component state changes. The
		// component is named with an explicit package string, which must match the application
		// package.
		getPackageManager().setComponentEnabledSetting(
				new ComponentName("de.zalsalin.android.tacho", CarDockActivity.class.getName()), carDockMode,
				PackageManager.DONT_KILL_APP);

		Log.d(TAG, "CarDockActivity setComponentEnabledSetting(" + carDockMode + ")");
	}
}
