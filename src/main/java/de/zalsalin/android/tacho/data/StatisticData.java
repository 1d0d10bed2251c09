/*
 * Plain mutable holder of trip statistics: distance counter, maximum speed and two averages, each
 * paired with a persistent counterpart.
 */
package de.zalsalin.android.tacho.data;

public class StatisticData {
	
	public float cyclometer;
	public float maxSpeed;
	public float averageDriveSpeed;
	public float averageSpeed;
	public float persistentCyclometer;
	public float persistentMaxspeed;
	public float persistentAverageSpeed;
	public float persistentAverageDriveSpeed;
	
}
