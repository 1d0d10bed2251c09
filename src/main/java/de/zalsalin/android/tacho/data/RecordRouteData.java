/*
 * Mutable holder for a recorded route: coordinate, time and speed arrays, plus start, stop and
 * distance.
 */
package de.zalsalin.android.tacho.data;

import java.util.Date;

public class RecordRouteData {
	
	public float[] latitudes;
	public float[] longitudes;
	public long[] times;
	public float[] speed;
	public Date start;
	public Date stop;
	public float distance;

}
