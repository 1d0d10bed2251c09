/*
 * Gets the formatted time about every 100 ms while the timer is not paused.
 */
package de.zalsalin.android.tacho.service;

/**
 * Receives the stopwatch time from Timer's own thread.
 */
public interface TimerListener {
	public void setTime(String time);
}
