/*
 * Point-of-interest value holding a type, name, description and float coordinates. It is built
 * either directly from values or from a type, an id and a database, where the type chooses the
 * loader. getIcon turns the name into a drawable resource id.
 */
package de.zalsalin.android.tacho.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PoiData {
	
	public static final int TYP_SAFETYCAM = 1;
	
	private int type;
	private String name;
	private String description;
	private float latitude;
	private float longitude;
	
	public PoiData(int type, String name, String description, float latitude, float longitude){
		this.type = type;
		this.name = name;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public PoiData(int type, int id, SQLiteDatabase db){
		this.type = type;
		switch(this.type){
			case TYP_SAFETYCAM:
				this.loadSafetyCam(db);
				break;
		}
	}
	
	private void loadSafetyCam(SQLiteDatabase db){
		
	}
	
	/**
	 * Looks up a drawable named after the POI, e.g. name "g50" gives "drawable/g50". The literal
	 * text "null", in any letter case, maps to "drawable/unknown". getIdentifier returns 0 when no
	 * resource of that name exists.
	 */
	public int getIcon(Context context){
		String filename;
		if (this.name.equalsIgnoreCase("null")) {
			filename = "drawable/unknown";
		} else filename = "drawable/" + name;
		return context.getApplicationContext().getResources()
				.getIdentifier(filename, null, context.getApplicationContext().getPackageName());
	}

	/* getter */	
	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
