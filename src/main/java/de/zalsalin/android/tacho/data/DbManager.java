/*
 * Creates and upgrades the app's SQLite database, which holds eight tables: recorded values and
 * locations, speed warnings, content file versions, safety cams, map files, map downloads and
 * daily stats. Each table name is public for queries elsewhere, while its CREATE statement stays
 * private. onCreate builds all eight tables for a new database. onUpgrade adds only the tables
 * that a database below a given version lacks. getWritableDatabase is serialized on the class.
 */
package de.zalsalin.android.tacho.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager extends SQLiteOpenHelper {

	public static final String SQLTABLE_RECORDEDVALUES= "RecordedValues";
	private static final String SQLCREATE_RECORDEDVALUES= 
			"CREATE TABLE "+SQLTABLE_RECORDEDVALUES+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"description TEXT NOT NULL, "+
			"startdate INTEGER NOT NULL, "+
			"stopdate INTEGER, "+
			"distance INTEGER, "+
			"valuecount INTEGER"+
			")";

	public static final String SQLTABLE_RECORDEDLOCATIONS= "RecordedLocations";
	private static final String SQLCREATE_RECORDEDLOCATIONS= 
			"CREATE TABLE "+SQLTABLE_RECORDEDLOCATIONS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"description TEXT NOT NULL, "+
			"valuedate INTEGER NOT NULL, "+
			"latitude INTEGER NOT NULL, "+
			"longitude INTEGER NOT NULL"+
			")";
	
	public static final String SQLTABLE_SPEEDWARNINGS= "ConfigSpeedWarnings";
	private static final String SQLCREATE_SPEEDWARNINGS= 
			"CREATE TABLE "+SQLTABLE_SPEEDWARNINGS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"value REAL NOT NULL"+
			")";
	
	public static final String SQLTABLE_VERSIONS= "ContentFileVersions";
	private static final String SQLCREATE_VERSIONS= 
			"CREATE TABLE "+SQLTABLE_VERSIONS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"type INTEGER NOT NULL, "+
			"subtype INTEGER NOT NULL, "+
			"name TEXT NOT NULL, "+
			"version INTEGER NOT NULL, "+
			"url TEXT NOT NULL, "+
			"download INTEGER"+
			")";
	
	public static final String SQLTABLE_SAFETYCAMS= "SafetyCams";
	private static final String SQLCREATE_SAFETYCAMS= 
			"CREATE TABLE "+SQLTABLE_SAFETYCAMS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"local INTEGER NOT NULL, " +
			"version INTEGER NOT NULL, "+
			"type TEXT NOT NULL, "+
			"latitude INTEGER NOT NULL, "+
			"longitude INTEGER NOT NULL"+
			")";
	
	public static final String SQLTABLE_MAPFILES= "MapFiles";
	private static final String SQLCREATE_MAPFILES= 
			"CREATE TABLE "+SQLTABLE_MAPFILES+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"filenr INTEGER NOT NULL, "+
			"ordernr INTEGER NOT NULL, "+
			"version INTEGER NOT NULL, "+
			"name TEXT NOT NULL, "+
			"url TEXT NOT NULL"+
			")";
	
	public static final String SQLTABLE_MAPDOWNLOADS= "MapDownloads";
	private static final String SQLCREATE_MAPDOWNLOADS= 
			"CREATE TABLE "+SQLTABLE_MAPDOWNLOADS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"filenr INTEGER NOT NULL, "+
			"version INTEGER NOT NULL, "+
			"path TEXT NOT NULL"+
			")";
	
	/**
	 * Holds one row per day, which DailyRecord reads: rows are looked up by date and updated by
	 * _id.
	 */
	public static final String SQLTABLE_DAIYLYSTATS= "DailyStats";
	private static final String SQLCREATE_DAIYLYSTATS= 
			"CREATE TABLE "+SQLTABLE_DAIYLYSTATS+" ("+
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"date INTEGER NOT NULL, "+
			"odometer INTEGER NOT NULL, "+
			"time INTEGER NOT NULL, "+
			"description TEXT"+
			")";
	
	private static final String DB_NAME= "tacho.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. A new table
	 * therefore needs both an onCreate line and a matching onUpgrade branch.
	 */
	private static final int DB_VERSION= 9;

	public DbManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The service and the content downloader's thread open it at the same start: one at a time, so
	 * only one of them creates the tables.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DbManager.class) {
			return super.getWritableDatabase();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLCREATE_RECORDEDVALUES);
		db.execSQL(SQLCREATE_RECORDEDLOCATIONS);
		db.execSQL(SQLCREATE_SPEEDWARNINGS);
		db.execSQL(SQLCREATE_VERSIONS);
		db.execSQL(SQLCREATE_SAFETYCAMS);
		db.execSQL(SQLCREATE_MAPFILES);
		db.execSQL(SQLCREATE_MAPDOWNLOADS);
		db.execSQL(SQLCREATE_DAIYLYSTATS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The branches are cumulative, not else-if. From oldVersion 6, the checks for <7, <8 and
		// <9 all pass and create five tables, while ConfigSpeedWarnings is skipped. Existing
		// tables are never altered or dropped.
		if(oldVersion<5) db.execSQL(SQLCREATE_SPEEDWARNINGS);
		if(oldVersion<7){
			db.execSQL(SQLCREATE_VERSIONS);
			db.execSQL(SQLCREATE_SAFETYCAMS);
		}
		if(oldVersion<8){
			db.execSQL(SQLCREATE_MAPFILES);
			db.execSQL(SQLCREATE_MAPDOWNLOADS);
		}
		if(oldVersion<9){
			db.execSQL(SQLCREATE_DAIYLYSTATS);
		}
	}
}
