/*
 * Keeps a local SQLite copy of downloadable content in step with a remote versions list. A thread
 * downloads and unzips a versions file, rewrites the ContentFileVersions table from it when its
 * leading number is newer, and then walks that table by type. Rows of type 1 feed the SafetyCams
 * table, type 2 feeds MapFiles, type 3 yields an info text file, and type 4 yields integer
 * properties. Each database step opens and ends its own transaction on the single connection that
 * run opens, and closes again before the loop ends.
 */
package de.zalsalin.android.tacho.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.StringTokenizer;

public class ContentFileDownloader extends Thread{

	/**
	 * Kept so the instance helpers and the static readers can be called from run, which has no
	 * parameters.
	 */
	private Context context;
	/**
	 * Opened anew on each attempt in run and closed in run's outer finally, so it is only usable
	 * during one pass of the loop.
	 */
	private SQLiteDatabase db;
	/**
	 * Cleared after a successful pass or once runCounter passes 10, which ends the retry loop.
	 */
	private boolean run = true;
	/**
	 * Ends with a slash, so paths built from it as sdAppPath + "/" + name contain a double slash.
	 */
	private String sdAppPath;
	private int runCounter = 0;

	
	/**
	 * Reloads speed camera rows for the stored region only when the SafetyCams table has no row
	 * for that region or holds an older version. Rows already stamped with a download time are
	 * skipped. For example, a version row with subtype 3 and version 5, against a stored version
	 * of 4, triggers a download.
	 */
	public static void readSafetyCamFiles(Context context, SQLiteDatabase db){
		Log.i("AndroidTacho", "Check speed cameras!");
		boolean updated = false;
		//For checking SafetyCam versions
		int actLocal       = -1;
		int actVersion     = -1;
		String actURL      = "";
		//For download
		URL url;
		File file;
		File csvfile;
		//Read SafetyCams
		String actSafetyCamType = "";
		String actLatitude = "";
		String actLongitude = "";
		Cursor cursor = null;
		Cursor scCursor = null;
		BufferedReader in = null;
		try {
			// Throws if the app directory cannot be resolved, which lands in the catch before any
			// transaction is begun.
			String sdAppDirPath = Tools.getSdCardAppDir(context).getAbsolutePath()+"/";

			//Get SafetyCam content update info
			String sql = "SELECT _id, subtype, version, url FROM ContentFileVersions WHERE type="+
			                 1+" " +
			                       " AND subtype="+
			                 getSafetyCamRegion(context)+
			                       " AND download IS NULL";
			cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()){
				int col = 0;
				int id = cursor.getInt(col++);
				actLocal = cursor.getInt(col++);
				actVersion = cursor.getInt(col++);
				actURL = cursor.getString(col++);

				//Check version base on safety cam table entries
				boolean reload = false;
				sql = "SELECT version FROM SafetyCams WHERE local="+
				          actLocal+" LIMIT 1";

				// Closes the previous row's cursor before reusing the variable; the finally only
				// closes the last one.
				if(scCursor!=null) scCursor.close();
				scCursor = db.rawQuery(sql, null);
				if(scCursor.moveToNext()){
					int dbVersion = scCursor.getInt(0);
					if(dbVersion<actVersion) reload = true;
				}
				else reload = true;
				
				if(reload){
					//Download SafetyCam data file
					url = new URL(actURL);
					// A timestamp name keeps each download apart from earlier files; the unzipped
					// CSV gets the same name with a trailing underscore.
					String fileName = Long.toString(System.currentTimeMillis());
					file = new File(sdAppDirPath+fileName);
					Tools.downloadFile(url, file);
					//Unpack file
					Tools.unpackAndDeleteZip(sdAppDirPath, fileName, fileName+"_");
					csvfile = new File(sdAppDirPath+fileName+"_");

					db.execSQL("BEGIN TRANSACTION");
					// Clears cameras of every region and resets the download stamp of every
					// version row, not only this region's, inside the same transaction as the
					// inserts.
					db.execSQL("DELETE FROM SafetyCams");
					db.execSQL("UPDATE ContentFileVersions SET download=NULL");
					in = new BufferedReader(new FileReader(csvfile));
	
					String line;
					while((line = in.readLine()) != null) {
						// Each line is expected as type|longitude|latitude; a short line makes
						// nextToken throw, which rolls the whole transaction back.
						StringTokenizer tokens = new StringTokenizer(line,"|");
						actSafetyCamType = tokens.nextToken();
						actLongitude = tokens.nextToken();
						actLatitude = tokens.nextToken();
	
						sql = "INSERT INTO SafetyCams"+
						"(local, version, type, latitude, longitude) VALUES ("+
						actLocal + ", " +
						actVersion + ", " +
						"?, " +
						"?, "+
						"?"+
						")";
						// Latitude and longitude are bound in column order, so the third token
						// fills latitude and the second fills longitude.
						db.execSQL(sql, new Object[]{actSafetyCamType, actLatitude, actLongitude});
					}
					// Stamping download with the current time excludes this row from the query on
					// later runs until a newer camera reload resets it to NULL.
					sql = "UPDATE ContentFileVersions " +
					            "SET download="+
					            System.currentTimeMillis()+
					          " WHERE _id="+
					            id;
					db.execSQL(sql);
					db.execSQL("END TRANSACTION");
					updated = true;
					in.close();	
					csvfile.delete();
				}
			}
			if(updated){
				Log.i("AndroidTacho", "Speed cameras updated!");
				// The downloads run on their own threads, so the toast is shown from the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								       R.string.str_updatesafetycam,
								       Toast.LENGTH_SHORT).show();
					}
				});
			}
		} 
		catch(Exception e)
		{
			Log.e("AndroidTacho", e.getMessage(), e);
			// Also reached when no transaction was begun; the resulting SQLException is ignored.
			try { db.execSQL("ROLLBACK TRANSACTION"); } catch (SQLException se) {/*nothing to do*/ }
		}
		finally{
			if(cursor!=null) cursor.close();
			if(scCursor!=null) scCursor.close();
			Tools.close(in);
		}
	}

	/**
	 * Reloads the whole MapFiles table for every type-2 version row whose version is higher than
	 * that of the first stored map row, or when the table is empty. Lines are expected as
	 * filenr|ordernr|name|url, and every inserted row takes the version of its version row.
	 */
	public static void readMapFiles(Context context, SQLiteDatabase db){
		Log.i("AndroidTacho", "Check map files!");
		boolean updated = false;
		//For checking versions
		int actId   = -1;
		String actURL      = "";
		//For download
		URL url;
		File file;
		File csvfile;
		//Read map files
		String actFilenr   = "";
		String actOrdernr  = "";
		int actVersion     = -1;
		String actMapName = "";
		String actMapURL  = "";
		Cursor cursor = null;
		Cursor mapCursor = null;
		BufferedReader in = null;
		try {
			String sdAppDirPath = Tools.getSdCardAppDir(context).getAbsolutePath()+"/";
			//Get map file verions info
			String sql = "SELECT _id, version, url FROM ContentFileVersions" +
			                    " WHERE type="+2;
			cursor = db.rawQuery(sql, null);
			while(cursor.moveToNext()){
				int col = 0;
				actId      = cursor.getInt(col++);
				actVersion = cursor.getInt(col++);
				actURL      = cursor.getString(col++);

				//Check map versions
				boolean reload = false;
				// Only one row is read, on the basis that all map rows share one version because
				// each reload replaces the table.
				sql = "SELECT version FROM MapFiles LIMIT 1";

				if(mapCursor!=null) mapCursor.close();
				mapCursor = db.rawQuery(sql, null);
				if(mapCursor.moveToNext()){
					int dbVersion = mapCursor.getInt(0);
					if(dbVersion<actVersion) reload = true;
				}
				else reload = true;
				if(reload){
					//Download map file
					url = new URL(actURL);
					String fileName = Long.toString(System.currentTimeMillis());
					file = new File(sdAppDirPath+fileName);
					Tools.downloadFile(url, file);

					//Unpack file
					Tools.unpackAndDeleteZip(sdAppDirPath, fileName, fileName+"_");
					csvfile = new File(sdAppDirPath+fileName+"_");

					db.execSQL("BEGIN TRANSACTION");
					db.execSQL("DELETE FROM MapFiles");
					in = new BufferedReader(new FileReader(csvfile));

					String line;
					while((line = in.readLine()) != null) {
						StringTokenizer tokens = new StringTokenizer(line,"|");
						actFilenr = tokens.nextToken();
						actOrdernr = tokens.nextToken();
						actMapName = tokens.nextToken();
						actMapURL = tokens.nextToken();

						sql = "INSERT INTO MapFiles" +
								"(filenr, ordernr, version, name, url) VALUES (" +
								"?, " +
								"?, " +
								actVersion + ", " +
								"?, " +
								"?)";
						db.execSQL(sql, new Object[]{actFilenr, actOrdernr, actMapName, actMapURL});
					}
					// The download stamp is written here, but the query above does not filter on
					// it, so map rows are judged only by version.
					sql = "UPDATE ContentFileVersions" +
					                " SET download="+
					                System.currentTimeMillis()+
					          " WHERE _id="+actId;
					db.execSQL(sql);
					db.execSQL("END TRANSACTION");
					updated = true;
					in.close();
					csvfile.delete();
				}
			}
			if(updated){
				Log.i("AndroidTacho", "Map files updated!");
			}
		} 
		catch(Exception e)
		{
			Log.e("AndroidTacho", e.getMessage(), e);
			try { db.execSQL("ROLLBACK TRANSACTION"); } catch (SQLException se) {/*nothing to do*/ }
		}
		finally{
			if(cursor!=null) cursor.close();
			if(mapCursor!=null) mapCursor.close();
			Tools.close(in);
		}
	}

	/**
	 * Fetches the info text when its version, from the type-3 subtype-1 row, exceeds the one kept
	 * in preferences. The default of -1 means any non-negative version triggers the first
	 * download.
	 */
	private void readInfoFile(Context _context, SQLiteDatabase _db){
		Log.i("AndroidTacho", "Check info file!");
		boolean updated = false;
		//For checking infoFile versions
		int actId   = -1;
		int actVersion     = -1;
		int dbVersion     = -1;
		String actURL      = "";
		String zipName      = "";
		String fileName     = "";
		//For download
		URL url;
		File file;
		Cursor infoCursor = null;
		try {
			String sdAppDirPath = Tools.getSdCardAppDir(_context).getAbsolutePath()+"/";
			//Get text file verions info
			String sql = "SELECT _id, version, url FROM ContentFileVersions" +
			                    " WHERE type="+3+
			                    " AND subtype="+1;
			infoCursor = _db.rawQuery(sql, null);
			while(infoCursor.moveToNext()){
				int col = 0;
				actId      = infoCursor.getInt(col++);
				actVersion = infoCursor.getInt(col++);
				actURL      = infoCursor.getString(col++);

				//Check text files versions
				SharedPreferences prefs = _context.getSharedPreferences(
						  _context.getPackageName() + "_preferences",
						  Context.MODE_PRIVATE);
				dbVersion = prefs.getInt(TachoManager.KEY_INFOFILE, -1);
				
				if(actVersion>dbVersion)
				{
					//Download text file
					url = new URL(actURL);
					zipName = Long.toString(System.currentTimeMillis());
					file = new File(sdAppDirPath+zipName);
					fileName = "info.txt";
					Tools.downloadFile(url, file);
					// Unpacks straight into info.txt in the app directory, replacing any earlier
					// copy there.
					Tools.unpackAndDeleteZip(sdAppDirPath,zipName,fileName);
					//Store new info file version to preferences
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt(TachoManager.KEY_INFOFILE, actVersion);
					prefsEditor.putBoolean(TachoManager.KEY_INFOFILENEW, true);
					// The version and the new-file flag are committed only after the unzip
					// succeeded; a failure before this leaves the old version so the next run
					// retries.
					prefsEditor.commit();
					updated = true;
				}
			}
			if(updated){
				Log.i("AndroidTacho", "Info file updated!");
			}
		} 
		catch(Exception e)
		{
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		finally{
			if(infoCursor!=null) infoCursor.close();
		}
	}

	/**
	 * Reads name and integer value pairs from type-4 rows, where the url column carries the value,
	 * and hands each to TachoManager.
	 */
	private void readConfigProperties(Context _context, SQLiteDatabase _db){
		Log.i("AndroidTacho", "Check remote config properties!");
		//For remote config properties
		String actLabel     = "";
		int actValue     = -1;
		Cursor cursor = null;
		try {
			String sql = "SELECT _id, name, url FROM ContentFileVersions" +
			                    " WHERE type="+4;
			cursor = _db.rawQuery(sql, null);
			while(cursor.moveToNext()){
				try{
					// Starts at 1 to skip the _id column.
					int col = 1;
					actLabel      = cursor.getString(col++);
					actValue      = Integer.parseInt(cursor.getString(col++));
					TachoManager.setIntegerProperty(actLabel, actValue);
				}
				catch(Exception e)
				{
					Log.e("AndroidTacho", e.getMessage(), e);
				}
			}
			Log.i("AndroidTacho", "Remote config properties updated!");
		} 
		catch(Exception e)
		{
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		finally{
			if(cursor!=null) cursor.close();
		}
	}
	
	/**
	 * Falls back to region 1 when no region has been stored.
	 */
	private static int getSafetyCamRegion(Context context){
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		return prefs.getInt(TachoManager.KEY_SCREGION, 1);
	}
	
	/**
	 * Throws when the app directory is unavailable, so no thread object is created without a
	 * target path.
	 */
	public ContentFileDownloader(Context _context)
			throws Exception {
		context = _context;
		sdAppPath = Tools.getSdCardAppDir(_context).getAbsolutePath()+"/";
	}

	@Override
	public void run() {
		// Attempts are counted so that, with a 10-minute pause after each failure, the loop gives
		// up after at most 11 tries.
		runCounter = 0;
		while(run){
			runCounter++;
			if(runCounter>10) run=false;
			try{
				Log.i("AndroidTacho", "Checking for new content files!");

				//Check network connection
				if(!TachoManager.checkInternetConnection(context)) throw new Exception("No internet connection");

				//init database
				db = new DbManager(context).getWritableDatabase();

				//Versions
				File toDownload, csvfile;
				URL url;
				String contentDir = "https://www.content-host.example/content/";

				String fileName = "versions.zip";
				toDownload = new File(sdAppPath+"/"+fileName);

				String csvName = "versions.csv";
				csvfile = new File(sdAppPath+"/"+csvName);

				url = new URL(contentDir+fileName);
				Tools.downloadFile(url, toDownload);

				// Unpacking with null as the target name leaves the archive's own entry name,
				// which must be versions.csv for the next step to find it.
				Tools.unpackAndDeleteZip(sdAppPath, fileName, null);

				// The returned flag is not checked, so the content files below are processed from
				// whatever ContentFileVersions holds, whether or not it was rewritten.
				readVersionsFile(csvfile);
				//Content files
				readContentFiles();
			}
			catch(Exception e){
				Log.e("AndroidTacho", e.getMessage(), e);

				try{ super.sleep(10*60*1000);} //sleep 10 minutes
				catch (Exception se){ Log.e("AndroidTacho", se.getMessage(), se);	}
				finally{ continue;}
			}
			finally{
				if(db!=null)db.close();
			}
			run = false;
		}
	}

	/**
	 * The first line carries a content version number, and the table is replaced only when it
	 * beats the stored one. Later lines are expected as type|subtype|name|version|url. It returns
	 * true only when the table was rewritten.
	 */
	private boolean readVersionsFile(File file){
		BufferedReader in = null;
		SQLiteDatabase db = this.db;
		int contentVer = 0;
		String sql = "";
		try {
			Log.i("AndroidTacho", "Read content files version!");
			in = new BufferedReader(new FileReader(file));
			String line, actType, actSubType, actName, actVersion, actURL;
			int cnt = 0;
			while((line = in.readLine()) != null) {
				cnt++;
				if(cnt == 1)
				{
					contentVer = Integer.parseInt(line.trim());
					// Begins the transaction here, so a file holding only this line still reaches
					// END TRANSACTION with the table emptied.
					if(contentVer>TachoManager.getManager(context).getFileVersion()){
						sql = "BEGIN TRANSACTION";
						db.execSQL(sql);
						sql = "DELETE FROM ContentFileVersions";
						db.execSQL(sql);
					}
					else{
						//No new version
						file.delete(); //Remove versions file
						Log.i("AndroidTacho", "No new content file versions!");
						in.close();
						return false;
					}
					continue;
				}

				StringTokenizer tokens = new StringTokenizer(line,"|");
				actType = tokens.nextToken();
				actSubType = tokens.nextToken();
				actName = tokens.nextToken();
				actVersion = tokens.nextToken();
				actURL = tokens.nextToken();

				sql = "INSERT INTO ContentFileVersions" +
				"(type, subtype, name, version, url) VALUES (" +
				"?, " +
				"?, " +
				"?, " +
				"?, " +
				"?)";
				db.execSQL(sql, new Object[]{actType, actSubType, actName, actVersion, actURL});
			}

			sql = "END TRANSACTION";
			db.execSQL(sql);
			in.close();
			file.delete(); //Remove versions file
			//Save actual file version
			TachoManager.getManager().setFileVersion(contentVer);

			Log.i("AndroidTacho", "Content file versions updated!");
			return true;
		}
		catch (Exception e){
			Log.e("AndroidTacho", e.getMessage(), e);
			try{ db.execSQL("ROLLBACK TRANSACTION"); }
			catch(SQLException se){/*nothing to do*/}
			Tools.close(in);
		}
		return false;
	}

	/**
	 * The readers run in a fixed order on the shared connection. The speed camera step runs first
	 * because it resets the download stamps of all version rows.
	 */
	private void readContentFiles() {
		//Read content files, speed cameras only if warnings are enabled
		SQLiteDatabase db = this.db;
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		boolean existSCWarning = sharedPrefs.getBoolean(TachoManager.KEY_USESCWARNING, false);
		if(existSCWarning) readSafetyCamFiles(context, db);
		readMapFiles(context, db);
		readInfoFile(context, db);
		readConfigProperties(context, db);
	}
}
