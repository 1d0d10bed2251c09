/*
 * Keeps the odometer total for the current day in one DailyStats row. The constructor loads
 * today's row, or inserts a zero row if none exists. Each change first checks the date, which
 * rolls over to a new row at a day change. Increments are written at most every 30 seconds,
 * setOdometer writes at once, and finalize writes the last value. Errors are logged and shown as a
 * toast instead of being thrown to callers.
 */
package de.zalsalin.android.tacho.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import de.zalsalin.android.tacho.tools.Tools;

public class DailyRecord {
	private Context context;
	private SQLiteDatabase db;
	private TachoManager manager;
	
	private long _id;
	private long date;
	private float odometer;

	/**
	 * Starts at 0, so the first incrementOdometer always saves. For example, a current time of
	 * 1,000,000 ms minus 0 exceeds 30,000.
	 */
	private long lastSaveTime;
	
	public DailyRecord(Context context, SQLiteDatabase db) {
		this.context= context;
		this.db= db;
		manager= TachoManager.getManager(context);
		
		this.date= Tools.getDateOnlyAsInt(System.currentTimeMillis());
		
		Cursor c= null;
		try{
			// Looks up today's row by its integer date key and uses only the first match. On an
			// exception the fields keep their defaults, so _id stays 0.
			String query= "SELECT _id, date, odometer, time, description FROM "+DbManager.SQLTABLE_DAIYLYSTATS+" WHERE date="+date;
			c= db.rawQuery(query, null);
				if(c.moveToNext()){
					_id= c.getLong(0); //_id
					odometer= c.getFloat(2); //odometer
			} else {
				createNewDate();
			}
		}
		catch(Exception e){
			String msg= (e.getMessage()==null) ? " " : e.getMessage();
			Log.e("AndroidTacho", msg);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		finally{
			if(c!=null)	c.close();
		}
	}
	
	/**
	 * At a day change, the previous day's value is written to its own row before date and a fresh
	 * zero row replace it.
	 */
	private void checkActualDate() throws Exception{
		long actDate= Tools.getDateOnlyAsInt(System.currentTimeMillis());
		if( date!= actDate ){
			save(); //Save old date first!
			
			//Create new record
			date= actDate;
			createNewDate();
		}
	}
	
	private void createNewDate() throws Exception{
		ContentValues values= new ContentValues(3);
		values.put("date", date);
		values.put("odometer", 0);
		values.put("time", 0);
		_id= db.insert(DbManager.SQLTABLE_DAIYLYSTATS, null, values);
		odometer= 0;
	}
	
	public synchronized void save() throws Exception {
		db.execSQL("UPDATE "+DbManager.SQLTABLE_DAIYLYSTATS+" SET odometer = "+odometer+" WHERE _id = "+_id);
		lastSaveTime= System.currentTimeMillis();
	}
	
	/**
	 * The stored value stays unscaled; it is divided by manager.corr2 only when it is read.
	 */
	public float getOdometer(){
		return odometer/manager.corr2;
	}
	
	public void incrementOdometer(float increment){
		try{
			checkActualDate();
			odometer+=increment;
			if( (System.currentTimeMillis()-lastSaveTime)>30*1000 ){ //= 30sec
				save();
			}
		}
		catch(Exception e){
			Log.e("AndroidTacho", e.getMessage());
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Declares Exception but catches everything, logging it and showing a toast, so nothing is
	 * rethrown.
	 */
	public void setOdometer(float odometer) throws Exception {
		try{
			checkActualDate();
			this.odometer= odometer;
			save(); //Force immediately save
		}
		catch(Exception e){
			Log.e("AndroidTacho", e.getMessage());
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public long getDate(){
		return date;
	}
	
	
	protected void finalize(){
		try {
			save();
		}
		catch(Exception e){
			Log.e("AndroidTacho", e.getMessage());
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
