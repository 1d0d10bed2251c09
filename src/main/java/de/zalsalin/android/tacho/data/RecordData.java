/*
 * Mutable holder for one recorded trip's summary: start and stop times, break totals, distance and
 * average speeds. It also carries chart axis bounds and number arrays for the x and y values, with
 * constants for the speed and altitude chart types.
 */
package de.zalsalin.android.tacho.data;

import java.util.Date;

public class RecordData {
	
	public static final short CHARTTYPE_SPEED 		= 1;
	public static final short CHARTTYPE_ALTITUDE 	= 2;
	
	public Date start;
	public Date stop;
	public long breaks;
	public int breaksCount;
	public long breaksLong;
	public float distance;
	public float averageDriveSpeed;
	public float averageSpeed;
	public long xMin;
	public long xMax;
	public long yMin;
	public long yMax;
	public Number[] xNumberValues;
	public Number[] yNumberValues;

}
