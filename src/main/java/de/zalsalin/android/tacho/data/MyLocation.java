package de.zalsalin.android.tacho.data;

/**
 * A described location (lat/lon).
 * 
 */
public class MyLocation{
	/**
	 * Plain holder with public fields. Coordinates are not range-checked.
	 */
	public String description;
	public float latitude;
	public float longitude;
}
