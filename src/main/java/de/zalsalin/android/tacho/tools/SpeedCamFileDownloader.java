/*
 * Background thread that checks for an internet connection, opens a writable database and passes
 * it to ContentFileDownloader.readSafetyCamFiles. A failed pass is logged and retried after ten
 * minutes, for at most eleven passes. The first pass that completes ends the loop.
 */
package de.zalsalin.android.tacho.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;

/**
 * Class to check for new speed cam files and download them if necessary
 */
public class SpeedCamFileDownloader extends Thread {
	private Context context = null;
	private SQLiteDatabase db;
	private boolean run = true;
	private int runCounter = 0;
	
	public SpeedCamFileDownloader(Context context) throws Exception {
		super();
		this.context = context;
	}
	
	@Override
	public void run() {
		while (run) {
			runCounter++;
			// When the counter reaches 11, the loop ends after the current pass.
			if (runCounter > 10)
				run = false;
			
			try {
				Log.i("AndroidTacho", "Checking for new speed cam files!");
				if (!TachoManager.checkInternetConnection(context)) {
					throw new Exception("No internet connection");
				}
				db = new DbManager(context).getWritableDatabase();
				ContentFileDownloader.readSafetyCamFiles(context, db);
			} catch (Exception ex) { 
				Log.e("AndroidTacho", ex.getMessage(), ex);
				// wait and retry
				try {
					// Waits 600000 ms, that is ten minutes; continue then skips the stop at the
					// loop's end so the loop retries.
					sleep(600000);
				} catch (Exception ex2) {
					Log.e("AndroidTacho", ex2.getMessage(), ex2);
				}
				continue;
			} finally {
				// The finally block also runs on the retry path, so each pass closes the database
				// it opened.
				if (db != null)
					db.close();
			}
			
			run = false;
		}
	}
}
