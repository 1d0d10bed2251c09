/*
 * Lists stored recordings and lets the user open, chart, map, export, rename, delete or import
 * them. serviceConnected builds the list from tachoService.getRecordings, showing each row's
 * description column. It is called again after a delete or rename to reload the rows. Row clicks
 * and most context menu items pass the row id to other activities or dialogs as the "_id" extra.
 * GPX import starts FileChooserActivity with request code FILECHOOSER; onActivityResult then
 * starts ImportGpxFileTask, which imports in the background and either rebuilds the list or shows
 * the error text.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.RouteMapActivity;
import de.zalsalin.android.tacho.tools.DialogBuilder;
import de.zalsalin.android.tacho.tools.filechooser.FileChooserActivity;

import java.io.File;

public class RecordList extends TachoListActivity {

	/**
	 * Application context saved in onCreate; ImportGpxFileTask uses it for its adapter and its
	 * toasts.
	 */
	protected Context context;

	/**
	 * Request code that onActivityResult checks to recognise the file chooser's result.
	 */
	private static final int FILECHOOSER = 11;

	/**
	 * Value that ImportGpxFileTask returns for a successful import; any other result is treated as
	 * an error text.
	 */
	final protected static String IMPORT_OK = "OK";

	/**
	 * Show available Records
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recordlist);

		// Instanz des LinearLayouts
		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);

		// Instanz der Werbeeinbindung erhalten
		adView = (AdView) this.findViewById(R.id.adView);

		// Anwendungs-Context merken
		context = getApplicationContext();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#refreshSatStatus()
	 */
	@Override
	public void refreshSatStatus() {
		// not used here

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#refreshLocation()
	 */
	@Override
	public void refreshLocation() {
		// not used here

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#ttsStatusChanged()
	 */
	@Override
	public void ttsStatusChanged() {
		// not used here

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalsalin.android.tacho.TachoActivity#serviceConnected()
	 */
	@Override
	public void serviceConnected() {

		try {
			// startManagingCursor ties the cursor to this activity's lifecycle. A cursor adapter
			// needs an _id column, and that column supplies the id passed to onListItemClick and
			// to the context menu.
			Cursor recs = tachoService.getRecordings();
			startManagingCursor(recs);

			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_1, recs,
					new String[] { "description" },
					new int[] { android.R.id.text1 });

			setListAdapter(adapter);

		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}

		// ContextMenu wiederherstellen
		registerForContextMenu(getListView());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.recordlistoptionmenue, menu);

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemDone = true;
		Intent i;

		switch (item.getItemId()) {
		case R.id.mi_mainview:
			i = new Intent(this, AndroidTacho.class);
			startActivity(i);
			break;
		case R.id.mi_help:
			i = new Intent(this, HelpActivity.class);
			startActivity(i);
			break;
		case R.id.mi_importgpx:
			// A failure to start the chooser is logged and shown as a toast, and the item still
			// counts as handled.
			try {
				selectGpxFileFromSD();
			} catch (Exception e) {
				Log.e("AndroidTacho", e.getMessage(), e);
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			itemDone = super.onOptionsItemSelected(item);
			break;
		}
		return itemDone;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.ListActivity#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Listeneintrag wurde angeklickt

		Log.d("AndroidTacho", "RecordList: pos=" + position + " id="
				+ id);
		// id is the clicked row's _id from the cursor, sent as the "_id" extra that RecordDetails
		// reads.
		Intent i = new Intent(this, RecordDetails.class);
		i.putExtra("_id", id);
		startActivity(i);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.recordcontextmenue, menu);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean itemDone = true;
		Intent i;

		try {
			// The menu info carries the long-pressed row because the list view was registered with
			// registerForContextMenu.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();

			long id = info.id;

			switch (item.getItemId()) {
			case R.id.mi_recordlist_showanalysis:
				i = new Intent(this, RecordDetails.class);
				i.putExtra("_id", id);
				startActivity(i);
				break;
			case R.id.mi_recordlist_showchart:
				DialogBuilder.getChartDialog(this, id).show();
				break;
			case R.id.mi_recordlist_showroute:

				if (manager.getBooleanProperty(TachoManager.KEY_USEOSM)) {

					i = new Intent(getApplicationContext(),
							RouteMapActivity.class);

				} else {
					i = new Intent(getApplicationContext(),
							MapRouteActivity.class);
				}

				i.putExtra("_id", id);
				startActivity(i);

				break;
			case R.id.mi_recordlist_exportgpx:
				DialogBuilder
						.getTrackExportDialog(this, tachoService, id).show();
				break;
			case R.id.mi_recordlist_rename:
				openDescriptionDialog(id);
				break;
			case R.id.mi_recordlist_delete:
				// serviceConnected queries the recordings again and sets a new adapter, so the
				// deleted row disappears.
				tachoService.deleteRecord(id);
				serviceConnected(); // reload list
				break;
			// Cancel is handled the same way as unknown items, by passing it to the superclass.
			case R.id.mi_recordlist_cancel:
				itemDone = super.onContextItemSelected(item);
				break;
			default:
				itemDone = super.onContextItemSelected(item);
				break;
			}

		} catch (Exception e) {
			// Any failure in these actions is logged, shown in an error dialog and reported as not
			// handled by returning false.
			Log.e("AndroidTacho", e.getMessage(), e);
			DialogBuilder.getErrorDialog(this, e).show();
			itemDone = false;
		}
		return itemDone;
	}

	/**
	 * Open a dialog to edit the description or type new description
	 * 
	 * @param id
	 *            ID of description to edit
	 */
	private void openDescriptionDialog(final long id) {

		// id is final so the OK listener can still use it after this method returns.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.str_renameroute);
		alert.setMessage(R.string.str_inputdescription);
		alert.setIcon(R.drawable.mes_q);
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// The field starts empty. Whatever text it holds, including an empty string, is passed to
		// renameRecord unchanged.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);

		alert.setView(input);
		alert.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String value = input.getText().toString();

						try {
							// On success the list is reloaded. On failure a toast is shown using
							// the input field's context.
							tachoService.renameRecord(id, value);
							serviceConnected(); // reload list

						} catch (Exception e) {
							Log.e("AndroidTacho", e.getMessage(), e);
							Toast.makeText(input.getContext(), e.getMessage(),
									Toast.LENGTH_SHORT).show();

						}
					}
				});

		// Cancel does nothing more; the dialog closes itself when a button is pressed.
		alert.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// canceled.
					}
				});

		alert.show();

	}

	/**
	 * Select a GPX file from mounted Card
	 */
	public void selectGpxFileFromSD() {

		Intent intent = new Intent(this, FileChooserActivity.class);

		// The chosen file comes back in onActivityResult under FILECHOOSER.
		startActivityForResult(intent, FILECHOOSER);

	}

	/**
	 * Called from FileChooser Activity
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful chooser result that carries data is handled. Cancelled results and
		// other request codes are ignored after the superclass call.
		if (requestCode == FILECHOOSER && resultCode == Activity.RESULT_OK
				&& data != null) {

			// The path is read from the "mappath" extra. If no file exists at that path, nothing
			// is imported and no message is shown.
			String mapPath = data.getExtras().getString(
					"mappath");

			final File file = new File(mapPath);

			if (file.exists()) {

				// The path is shown in a toast before the import starts. The import then runs in
				// ImportGpxFileTask, so the file work stays off the UI thread.
				Toast.makeText(
						this,
						getString(R.string.str_importingfile) + mapPath,
						Toast.LENGTH_LONG).show();

				// Start import file in background
				new ImportGpxFileTask(file).execute();

			}

		}
	}

	/**
	 * Imports one GPX file in doInBackground and passes IMPORT_OK or an error text to
	 * onPostExecute. The String parameters go unused, because the file comes through the
	 * constructor.
	 */
	private class ImportGpxFileTask extends AsyncTask<String, Void, String> {

		private File file;

		public ImportGpxFileTask(File file) {
			super();
			this.file = file;
		}

		@Override
		protected String doInBackground(String... params) {

			String result;
			try {
				tachoService.importRouteFromGpx(file);
				result = IMPORT_OK;

			} catch (Exception e) {
				Log.e("AndroidTacho", e.getMessage(), e);
				// Uses toString when the exception has no message, so the toast text is never
				// null.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// onPostExecute runs on the UI thread, so the list can be rebuilt here.
			if (IMPORT_OK.equals(result)) {

				// Repeats serviceConnected's list setup, but builds the adapter with the saved
				// application context.
				try {
					Cursor recs = tachoService.getRecordings();

					startManagingCursor(recs);

					SimpleCursorAdapter adapter = new SimpleCursorAdapter(
							context, android.R.layout.simple_list_item_1, recs,
							new String[] { "description" },
							new int[] { android.R.id.text1 });

					setListAdapter(adapter);

				} catch (Exception e) {
					Log.e("AndroidTacho", e.getMessage(), e);
					Toast.makeText(
							context, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}

				// ContextMenu wiederherstellen
				registerForContextMenu(getListView());

			} else {
				// On failure, result holds the error text made in doInBackground.
				Toast.makeText(
						context, result,
						Toast.LENGTH_LONG).show();
			}

		}

	}
}
