/*
 * Lists saved locations and offers a context menu to show one on a map, navigate to it, export it
 * as a GPX file, rename it or delete it. Every list and menu action goes through tachoService,
 * inherited from TachoListActivity together with manager, masterLayout and adView.
 * serviceConnected builds the list from a fresh cursor and is called again after a rename or
 * delete to reload it. A failing menu action is logged and shown in an error dialog, and the menu
 * call then returns false.
 */
package de.zalsalin.android.tacho;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.MyLocation;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.LocationMapActivity;
import de.zalsalin.android.tacho.tools.DialogBuilder;

import java.io.File;

public class LocationListActivity extends TachoListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locationlist);

		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);

		adView = (AdView) findViewById(R.id.adView);
	}

	/**
	 * Each call queries a new cursor and adapter; startManagingCursor ties the cursor to the
	 * activity's lifecycle. The "description" column fills the single text line of each row.
	 */
	public void serviceConnected() {
		try {
			Cursor c = tachoService.getSaveLocations();
			startManagingCursor(c);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
					new String[] { "description" }, new int[] { android.R.id.text1 });
			this.setListAdapter(adapter);
		} catch (Exception e) {
			// On failure the error is logged and the list keeps its previous adapter.
			Log.e("AndroidTacho", e.getMessage(), e);
		}

		// context menü für die liste
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// do nothing
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflat = getMenuInflater();
		inflat.inflate(R.menu.locationcontextmenue, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean b;
		try {
			// info.id is the row id the cursor adapter reports for the pressed item, which the
			// service uses to look up the location.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {

			case R.id.mi_locationlist_showonmap:
				MyLocation loc = this.tachoService.getSavedLocation(info.id);
				Intent i;
				// With the KEY_USEOSM setting the in-app map opens and gets the row id as the
				// "_id" extra; otherwise a geo URI whose query holds latitude, longitude and the
				// description in parentheses goes to any app that handles it.
				if (manager.getBooleanProperty(TachoManager.KEY_USEOSM)) {
					i = new Intent(this, LocationMapActivity.class);
					i.putExtra("_id", info.id);
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + loc.latitude + "," + loc.longitude
							+ "(" + loc.description + ")"));
				}
				startActivity(i);
				b = true;
				break;
			case R.id.mi_locationlist_navigateto:
				loc = this.tachoService.getSavedLocation(info.id);
				// Builds a navigation URI from the coordinates with mode w and starts it as a view
				// intent.
				String uri = "google.navigation:ll=" + loc.latitude + "," + loc.longitude + "&mode=w";
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(in);
				b = true;
				break;
			case R.id.mi_locationlist_exportgpx:
				loc = this.tachoService.getSavedLocation(info.id);
				// A web map link to the point goes into the dialog next to the exported file.
				uri = "http://maps.google.com/maps?q=" + loc.latitude + "," + loc.longitude;
				File f = this.tachoService.exportLocation(info.id);
				DialogBuilder.getFileMessageDialog(this,
						getString(R.string.str_exportgpxfile) + f.getCanonicalPath(),
						getString(R.string.str_filesaved), getString(R.string.str_mylocation), f, uri).show();
				b = true;
				break;
			case R.id.mi_locationlist_rename:
				openDescriptionDialog(info.id);
				b = true;
				break;
			case R.id.mi_locationlist_delete:
				tachoService.deleteSavedLocation(info.id);
				// Calling serviceConnected reloads the list so the deleted row disappears.
				serviceConnected();
				b = true;
				break;
			case R.id.mi_locationlist_cancel:
				b = super.onContextItemSelected(item);
				break;
			default:
				b = super.onContextItemSelected(item);
				break;
			}
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			DialogBuilder.getErrorDialog(this, e).show();
			b = false;
		}

		return b;

	}

	/**
	 * id is final so the OK listener can pass it to the service when the dialog is confirmed.
	 */
	private void openDescriptionDialog(final long id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.str_renamelocation);
		alert.setMessage(R.string.str_inputdescription);
		alert.setIcon(R.drawable.mes_q);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		alert.setView(input);
		alert.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					// The typed text is passed as it is, even when empty. A successful rename
					// reloads the list.
					tachoService.renameSavedLocation(id, value);
					serviceConnected();
				} catch (Exception e) {
					Log.e("AndroidTacho", e.getMessage(), e);
					Toast.makeText(input.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		alert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Location, satellite and speech updates from the base class are not used by this list.
	 */
	public void refreshLocation() {
	}

	public void refreshSatStatus() {
	}

	public void ttsStatusChanged() {
		// Do nothing
	}
}
