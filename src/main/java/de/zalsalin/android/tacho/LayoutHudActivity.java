/*
 * HUD settings screen that shows the boolean check boxes and the current HUD font color, and lets
 * the user change that color. onResume loads the check boxes, background and color from
 * TachoManager, and refreshAdStatus then hides or shows the banner. The color picker is a managed
 * dialog: it is built once in onCreateDialog, refreshed with the current color in onPrepareDialog
 * before every showing, and reports back through colorChanged with DIALOG_PICKCOLOR as the request
 * code. After each change the button's background is set from the color read back from the
 * manager.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;

public class LayoutHudActivity extends Activity implements DialogColorPicker.OnColorChangedListener {

	// dialog id, also passed to the color picker as request code
	private static final int DIALOG_PICKCOLOR = 3;

	private TachoManager manager;
	private ViewGroup masterLayout;

	private Button bu_color;
	
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = TachoManager.getManager(this);

		setContentView(R.layout.layouthud);

		bu_color = (Button) findViewById(R.id.layouthud_bu_color);

		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
		
		// ad
		adView = (AdView)findViewById(R.id.adView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (int i = 0; i < TachoManager.KEYS_BOOLEAN.length; i++) {
			String[] key = TachoManager.KEYS_BOOLEAN[i];
			// Same lookup as on the layout screen: index 2 of a key is a view id, and boxes
			// missing from this layout are skipped.
			CheckBox cb = (CheckBox) findViewById(Integer.parseInt(key[2]));
			if (cb != null) {
				cb.setChecked(manager.getBooleanProperty(key));
			}
		}

		masterLayout.setBackgroundResource(manager.getBackgrund());

		// The button's background doubles as a preview of the stored color.
		bu_color.setBackgroundColor(manager.getHudFontColor());
		
		refreshAdStatus();
	}
	
	/**
	 * After the banner is removed, adView stays null, so it is not shown again while this activity
	 * lives.
	 */
	public void refreshAdStatus() {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PICKCOLOR:
			// Called only the first time this dialog id is shown; after that the same instance is
			// reused.
			dialog = new DialogColorPicker(this, this, manager.getHudFontColor(), DIALOG_PICKCOLOR);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_PICKCOLOR:
			((DialogColorPicker) dialog).setInits(this, this, manager.getHudFontColor(),
					DIALOG_PICKCOLOR);
			break;
		default:
			break;
		}
	}

	public void checkBoxChanged(View v) {
		if (v instanceof CheckBox) {
			for (int i = 0; i < TachoManager.KEYS_BOOLEAN.length; i++) {
				String[] key = TachoManager.KEYS_BOOLEAN[i];
				// Every entry whose id matches is updated; the loop does not stop at the first
				// match.
				if (Integer.parseInt(key[2]) == v.getId()) {
					if (((CheckBox) v).isChecked()) {
						manager.setBooleanProperty(key, true);
					} else {
						manager.setBooleanProperty(key, false);
					}
				}
			}
		}
	}

	public void colorClicked(View v) {
		showDialog(DIALOG_PICKCOLOR);
	}

	/**
	 * The preview is refreshed from the manager after the reset, so it shows whatever default the
	 * manager applies.
	 */
	public void colorDefaultClicked(View v) {
		manager.resetHudFontColorToDefault();
		bu_color.setBackgroundColor(manager.getHudFontColor());
		Toast.makeText(this, R.string.str_colordefault, Toast.LENGTH_SHORT).show();
	}

	/**
	 * rc is the request code given to the picker; any code other than DIALOG_PICKCOLOR is ignored.
	 */
	public void colorChanged(int color, int rc) {
		switch (rc) {
		case DIALOG_PICKCOLOR:
			manager.setHudFontColor(color);
			bu_color.setBackgroundColor(manager.getHudFontColor());
			Toast.makeText(this, R.string.str_setcolorhud, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
