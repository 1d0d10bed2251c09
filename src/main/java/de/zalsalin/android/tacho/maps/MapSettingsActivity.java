/*
 * Settings screen for offline maps: it offers maps from the MapFiles table that are not yet
 * downloaded, downloads one in the background with a progress notification, selects or deletes a
 * downloaded map, accepts a map file picked from storage, and sets a three-way map mode. onResume
 * opens the database and prepares the map directory, refreshContent rebuilds every spinner and
 * checkbox from the database and TachoManager, and onPause closes the database again.
 * FileDownloader shares mapStorePath and the spinners with the activity, records each finished
 * download in MapDownloads and calls refreshContent when done, so the map moves from the download
 * list to the selection list.
 */
package de.zalsalin.android.tacho.maps;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.HelpActivity;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.tools.Tools;
import de.zalsalin.android.tacho.tools.filechooser.FileChooserActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MapSettingsActivity extends Activity {
			
	private static final String TAG = "AndroidTacho";
	private static final int FILECHOOSER = 11; // Request code of the file chooser
									
	private Spinner sp_downlodmap;
	private Spinner sp_map;
	private Spinner sp_mapmode;
	private TextView tv_path;
	private Button bu_download;
	private SQLiteDatabase db;
	private TachoManager manager;
	protected Context context;
	private boolean isStoreable;
	protected ProgressDialog mProgressDialog;
	protected String mapStorePath;
	private SpinnerOnItemSelectedListener selectItemListener = new SpinnerOnItemSelectedListener();
	/**
	 * Boxed result codes from FileDownloader; onPostExecute compares them with equals.
	 */
	private static Integer DOWNLOAD_OK= 1;
	private static Integer DOWNLOAD_CANCELED=0;
	private static Integer DOWNLOAD_ERROR=-1;

	private AdView adView;
	private ViewGroup masterLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = TachoManager.getManager(this);
		context = this;
		setContentView(R.layout.mapsettings);
		bu_download = (Button) findViewById(R.id.mapsettings_bu_downloadmap);
		sp_downlodmap = (Spinner) findViewById(R.id.mapsettings_sp_downloadmap);
		sp_map = (Spinner) findViewById(R.id.mapsettings_sp_selectmap);
		tv_path = (TextView) findViewById(R.id.mapsettings_tv_path);
		sp_mapmode = (Spinner) findViewById(R.id.mapsettings_sp_mapmode);
		
		String[] bases = getResources().getStringArray(R.array.array_mapmode);
		ArrayList<String> values = new ArrayList<String>();
		values.add(bases[0]);
		values.add(bases[1]);
		values.add(bases[2]);
	
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, values) {
			
			@Override
			public boolean isEnabled(int position) {
				boolean ret = false;
				switch (position) {
				case 0:
					ret = true;
					break;
				case 1:
					ret = manager.getMapFileID() > 0 ? true:false;
					break;
				case 2:
					try {
						File mapFile = manager.getMapFile();
						ret = mapFile != null && mapFile.exists() ? true:false;
					} catch(Exception e) {
						ret=false;
					}
				}
				return ret;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};
		adapter1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_mapmode.setAdapter(adapter1);
		// A second instance of the same listener class; it tells the spinners apart by view id.
		sp_mapmode.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

		
		// Look up the AdView as a resource.
		masterLayout= (ViewGroup)findViewById(R.id.masterlayout);
		adView = (AdView)findViewById(R.id.adView);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// The database is reopened on every resume because onPause closes it.
			db = new DbManager(this).getWritableDatabase();
			
			// Create the directory (if it does not exist).
			mapStorePath = Tools.getSdCardAppDir(this).getAbsolutePath()+ "/maps/";
			File dir = new File(mapStorePath);
			// If the directory is missing and cannot be created, the catch below disables
			// downloading, and refreshContent then skips all database work.
			if (!dir.exists() && !dir.mkdirs()) {
				throw new Exception("Can not create map directory");
			}
			bu_download.setEnabled(true);
			isStoreable = true;
			File mapFile = manager.getMapFile();
			if(mapFile!=null && mapFile.exists()) {
				tv_path.setText(mapFile.getName());
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			bu_download.setEnabled(false);
			isStoreable = false;
		}
		refreshContent();
		masterLayout.setBackgroundResource(manager.getBackgrund());
		refreshAdStatus();
		
	}
	
	public void refreshContent() {
		// isStoreable is checked first so a null db from a failed onResume is never touched;
		// isOpen skips the rebuild when onPause has already closed db, for example when a download
		// ends while the screen is paused.
		if (isStoreable && db.isOpen()) {
			Cursor cursor_download = null;
			// The download spinner lists only maps not yet in MapDownloads, and sp_map lists only
			// those that are. A finished download therefore moves an entry from one list to the
			// other after a refresh.
			// The cursors of the adapters that the new ones replace are closed.
			if (sp_downlodmap.getAdapter() != null) ((SimpleCursorAdapter) sp_downlodmap.getAdapter()).getCursor().close();
			if (sp_map.getAdapter() != null) ((SimpleCursorAdapter) sp_map.getAdapter()).getCursor().close();
			cursor_download = db
					.rawQuery(
							"SELECT _id, name FROM MapFiles WHERE filenr NOT IN (SELECT filenr FROM MapDownloads) ORDER BY ordernr",
							null);
			SimpleCursorAdapter adapter_download = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, cursor_download,
					new String[] { "name" }, new int[] { android.R.id.text1 });
			adapter_download
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_downlodmap.setAdapter(adapter_download);

			Cursor cursor_map = db
					.rawQuery(
							"SELECT t2._id, t2.name FROM MapDownloads AS t1 JOIN  MapFiles AS t2 ON t1.filenr = t2.filenr",
							null);
			SimpleCursorAdapter adapter_map = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, cursor_map,
					new String[] { "name" }, new int[] { android.R.id.text1 });
			adapter_map
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_map.setAdapter(adapter_map);
			// The stored map id is a filenr, while the adapter rows carry MapFiles._id, so it is
			// translated first; for example filenr 7 with _id 3 selects the position whose item id
			// is 3, and nothing is selected if no row matches.
			int fileID = manager.getMapFileID();
			Cursor cursor = null;
			
			try {
				cursor = db.rawQuery("SELECT _id FROM MapFiles WHERE filenr="
						+ fileID, null);
				if (cursor.moveToNext()) {
					long id = cursor.getInt(0);
					int count = adapter_map.getCount();
					for (int pos = 0; pos < count; pos++) {
						long pid = adapter_map.getItemId(pos);
						if (pid == id) {
							sp_map.setSelection(pos, true);
							break;
						}
					}
				}
			} finally {
				if(cursor!=null) {
					cursor.close();
				}
			}
			sp_map.setOnItemSelectedListener(selectItemListener);

			// map modus
			if(!manager.getBooleanProperty(TachoManager.KEY_USEOSM)) {
				sp_mapmode.setSelection(0);
			} else {
				if (manager.getBooleanProperty(TachoManager.KEY_INTERNALMAP)) {
					sp_mapmode.setSelection(1);
				} else {
					sp_mapmode.setSelection(2);
				}
			}
			
			
		} 
		// Each KEYS_BOOLEAN entry holds a checkbox view id as a decimal string at index 2; this
		// loop runs even when map storage is unusable.
		for(int i=0; i<TachoManager.KEYS_BOOLEAN.length; i++) {
			String[] key = TachoManager.KEYS_BOOLEAN[i];
			CheckBox cb = (CheckBox)findViewById(Integer.parseInt(key[2]));
			if(cb!=null) {
				cb.setChecked(manager.getBooleanProperty(key));
			}
		}

	}

	
	public void refreshAdStatus(){
		
		// With ads turned off the view is removed once and the field is nulled, so later calls do
		// nothing.
		if(manager.isAdFree()) {
			if(adView!=null) {
				masterLayout.removeView(adView);
				adView=null;
			}
		} else if(adView!=null) {
			adView.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (db != null) {
				// The worker keeps its own connection, so closing this one does not break a
				// running download.
				db.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		case R.id.mi_mainview:
			Intent intent = new Intent(this, AndroidTacho.class);
			startActivity(intent);
			break;
		case R.id.mi_help:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Finds the KEYS_BOOLEAN entry whose view id matches the clicked checkbox and stores its
	 * checked state.
	 */
	public void checkBoxChanged(View view) {
		if(view instanceof CheckBox) {
			for(int i=0; i<TachoManager.KEYS_BOOLEAN.length; i++) {
				String[] key = TachoManager.KEYS_BOOLEAN[i];
				if(Integer.parseInt(key[2])==(view.getId())) {
					if(((CheckBox)view).isChecked()) {
						manager.setBooleanProperty(key, true);
					} else {
						manager.setBooleanProperty(key, false);
					}
				}
			}
		}
	}
	

	/**
	 * Stores the filenr of the MapFiles row with the given _id as the current map; if no row
	 * matches, the setting is left as it was.
	 */
	public void setMapFile(long id) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT filenr FROM MapFiles WHERE _id="
					+ id, null);
			if (cursor.moveToNext()) {
				int filenr = cursor.getInt(0);
				manager.setMapFileID(filenr);
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
						
	}

	/**
	 * Downloads the map selected in the download spinner into mapStorePath, unpacks it, records it
	 * in MapDownloads and reports progress in an ongoing notification; it is registered with
	 * TachoManager while it runs.
	 */
	public class FileDownloader extends AsyncTask<String, Integer, Integer> {

		private PendingIntent contentIntent;
		private Notification notification;
		private NotificationManager notificationManager;
		/**
		 * Shared by notify and cancel so every progress update replaces one notification.
		 */
		public static final int DOWNLOAD_NOTIFICATION_ID = 1030;
		private String strMessage;
		private String strPercent = "%";
		/**
		 * Starts at 0, matching the first text, so a repeated 0 percent does not post again.
		 */
		private int lastProgress = 0;
		private long mapId;

		@SuppressWarnings("deprecation")
		public void downloadNotification() {
			notification = new Notification(android.R.drawable.stat_sys_download,context.getString(R.string.str_downloadmapfile),
					System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(context, CancelDownloadActivity.class);
			Bundle extras = new Bundle();
			extras.putString("from", "fromNotification");
			notificationIntent.putExtras(extras);

			// Tapping the notification opens CancelDownloadActivity, and FLAG_NO_CLEAR keeps it
			// from being swiped away while the download runs.
			contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			notification.contentIntent = contentIntent;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			strMessage = context.getString(R.string.str_downloadmapfile);
			// Initial text is the message followed by "0%", matching a progress bar of 0 out of
			// 100.
			StringBuilder sb = new StringBuilder(strMessage).append("0").append(strPercent);

			notification.contentView = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.downloadprogress);
			notification.contentView.setImageViewResource(
					R.id.downloadprogress_icon, R.drawable.maps_s);
			notification.contentView.setTextViewText(
					R.id.downloadprogress_text, sb.toString());
			notification.contentView.setProgressBar(
					R.id.downloadprogress_progress, 100, 0, false);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager
					.notify(DOWNLOAD_NOTIFICATION_ID, notification);
		}

		@Override
		protected void onPreExecute() {
			// The map to download is read here, on the UI thread.
			mapId = sp_downlodmap.getSelectedItemId();
			// The task is removed from the manager again in onPostExecute or onCancelled.
			manager.setFileDownloader(this);
			downloadNotification();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... args) {
			// A separate connection is used on the worker thread, closed in the finally block.
			SQLiteDatabase db = new DbManager(context).getWritableDatabase();
			Cursor cursor = null;
			InputStream input = null;
			OutputStream output = null;
			File file = null;
			try {

				cursor = db
						.rawQuery(
								"SELECT url, filenr, version FROM MapFiles WHERE _id="
										+ mapId,
								null);
				if (cursor.moveToNext()) {
					int filenr = cursor.getInt(1);
					String filename = filenr + ".map";
					// The file is named after its filenr, so filenr 12 is stored as maps/12.map.
					String filePath = mapStorePath + filename;
					file = new File(filePath);
					int version = cursor.getInt(2);
					URL url = new URL(cursor.getString(0));
					URLConnection conexion = url.openConnection();
					conexion.connect();
					// this will be useful so that you can show a tipical 0-100%
					// progress bar
					int lenghtOfFile = conexion.getContentLength();
					// download the file
					input = new BufferedInputStream(conexion.getInputStream());
					output = new FileOutputStream(file);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						// Cancellation is checked per 1024-byte chunk; the partial file is deleted
						// and onCancelled, not onPostExecute, reports the result.
						if(isCancelled()) {
							output.close();
							input.close();
							if(file.exists()) {
								file.delete();
							}
							return DOWNLOAD_CANCELED;
						}
						total += count;
						// publishing the progress, when the server tells the length....
						if (lenghtOfFile > 0) publishProgress((int) (total * 100 / lenghtOfFile));
						output.write(data, 0, count);

					}
					output.flush();
					output.close();
					input.close();
					// A final value of 101, outside the 0 to 100 range the loop can send, is
					// posted before unpacking.
					publishProgress(101);
					Tools.unpackZip(mapStorePath, filename);
					StringBuilder sb = new StringBuilder();
					sb.append("INSERT INTO MapDownloads(filenr, version, path) VALUES (")
					.append(filenr).append(", ").append(version).append(", '")
					.append(filePath).append("')");
					// The row is written only after unpacking succeeds, so an entry in
					// MapDownloads means the file is in place.
					db.execSQL(sb.toString());
					// A first download becomes the current map when none is set, which is marked
					// by -1.
					if(manager.getMapFileID()==-1) {
						manager.setMapFileID(filenr);
					}
				} else {
					// No map was selected, so nothing was downloaded.
					return DOWNLOAD_ERROR;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// A download that broke off leaves no partial map file behind.
				Tools.close(output);
				Tools.close(input);
				// Any failure while connecting, reading, unpacking or inserting removes the
				// downloaded file.
				if (file != null) file.delete();
				return DOWNLOAD_ERROR;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
			return DOWNLOAD_OK;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			int actProgress = progress[0];
			// Posts the notification only when the percentage changes, so the loop causes at most
			// about a hundred updates.
			if (lastProgress != actProgress) {
				StringBuilder sb = new StringBuilder(strMessage).append(actProgress).append(strPercent);
				notification.contentView.setTextViewText(
						R.id.downloadprogress_text, sb.toString());
				notification.contentView.setProgressBar(
						R.id.downloadprogress_progress, 100, actProgress, false);
				notificationManager
						.notify(DOWNLOAD_NOTIFICATION_ID, notification);
				lastProgress = actProgress;
			}
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The ongoing notification is removed for every outcome before the result toast.
			notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
			if (result.equals(DOWNLOAD_OK)) {
				Toast.makeText(context, R.string.str_downloadcomplete,
						Toast.LENGTH_SHORT).show();

			} else if(result.equals(DOWNLOAD_ERROR)) {
				Toast.makeText(context, R.string.str_downloaderror,
						Toast.LENGTH_LONG).show();

			} else if (result.equals(DOWNLOAD_CANCELED)) {
				Toast.makeText(context, R.string.str_downloadcanceled,
						Toast.LENGTH_SHORT).show();
			}
			manager.removeFileDownloader();
			// Rebuilds the spinners so the finished map moves from the download list to the
			// selection list.
			refreshContent();
			

		}

		@Override
		protected void onCancelled() {
			notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
			Toast.makeText(context, R.string.str_downloadcanceled,
					Toast.LENGTH_SHORT).show();
			manager.removeFileDownloader();
			refreshContent();
		}

	}

	
	
	public void downloadMap(View view) {
		// No arguments are passed; the map to fetch is read from the download spinner in
		// onPreExecute.
		if(isStoreable) {
			FileDownloader downloadFile = new FileDownloader();
			downloadFile.execute();
		}
	}
	
	public void deleteMap(View view) {
		long id = sp_map.getSelectedItemId();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT filenr FROM MapFiles WHERE _id="
					+ id, null);
			// The MapDownloads row is deleted only if its file was deleted or is already gone, so
			// a file that cannot be deleted keeps its row.
			if (cursor.moveToNext()) {
				int filenr = cursor.getInt(0);
				cursor.close();
				cursor = db.rawQuery("SELECT path FROM MapDownloads WHERE filenr="
						+ filenr, null);
				if(cursor.moveToNext()) {
					String path = cursor.getString(0);
					File file = new File(path);
					if(file.exists()) {
						if(file.delete()) {
							db.execSQL("DELETE FROM MapDownloads WHERE filenr="+filenr);
						}
					} else {
						db.execSQL("DELETE FROM MapDownloads WHERE filenr="+filenr);
					}
				}
				// The map id is cleared even when no download row was found, and internal map mode
				// falls back to no map by turning USEOSM off.
				manager.removeMapFileID(filenr);
				if(manager.getBooleanProperty(TachoManager.KEY_INTERNALMAP)) {
					manager.setBooleanProperty(TachoManager.KEY_USEOSM, false);
				}
				
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		refreshContent();
		
	}
	
	public void selectMapFromSD(View view) {
		Intent intent = new Intent(this, FileChooserActivity.class);
		startActivityForResult(intent, FILECHOOSER);
	}
	public void openMapsForge(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://download.mapsforge.org"));
		startActivity(intent);
 	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		try {
			if (requestCode == FILECHOOSER && result == RESULT_OK && data != null) {
				String path = data.getExtras().getString("mappath");
				File file = new File(path);
				if(file.exists()) {
					FileReader reader = new FileReader(file);
					char[] buffer = new char[20];
					reader.read(buffer, 0, 20);
					// The file is accepted only if its first 20 characters equal the mapsforge
					// binary header text; a path that does not exist is ignored without a message.
					if(new String(buffer).equals("mapsforge binary OSM")) {
						TachoManager manager = TachoManager.getManager(this);
						manager.setMapFile(file);
						Toast.makeText(this, this.getString(R.string.str_settingsaved), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, this.getString(R.string.str_invalidmapfile), Toast.LENGTH_LONG).show();
					}
					reader.close();
				}
			} 
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	
	class SpinnerOnItemSelectedListener 
	implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Serves both the map spinner and the mode spinner, told apart by view id; the mode
			// positions write the same flag pairs that refreshContent reads.
			switch (parent.getId()) {
			case R.id.mapsettings_sp_selectmap:
				setMapFile(id);
				break;
			case R.id.mapsettings_sp_mapmode:
				try {
					switch (pos) {
					case 0:
						manager.setBooleanProperty(TachoManager.KEY_USEOSM, false);
						break;
					case 1:
						manager.setBooleanProperty(TachoManager.KEY_INTERNALMAP, true);
						manager.setBooleanProperty(TachoManager.KEY_USEOSM, true);
						break;
					case 2:
						manager.setBooleanProperty(TachoManager.KEY_INTERNALMAP, false);
						manager.setBooleanProperty(TachoManager.KEY_USEOSM, true);
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				break;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

}
