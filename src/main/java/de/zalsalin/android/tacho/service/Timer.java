/*
 * Measures elapsed time with SystemClock.elapsedRealtime. Pausing saves the elapsed time, and
 * resuming shifts startTime back by it. startTimer must come first: it creates the thread whose
 * presence isRunning reports. resetTimer ends that thread by clearing the field the run loop
 * checks. Laps are formatted strings taken at the moment of newLap.
 */
package de.zalsalin.android.tacho.service;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stopwatch of MeasureTimeActivity. While it runs, its own thread hands the time to the listener
 * about ten times a second. An interrupted timer keeps its time and still counts as running.
 */
public class Timer implements Runnable {

	private final TimerListener listener;
	private final List<String> laps = new ArrayList<String>();
	private volatile Thread thread;
	private volatile boolean interrupted;
	private volatile long startTime;
	/**
	 * Holds the frozen value; it is read only while paused or after reset.
	 */
	private long time;

	public Timer(TimerListener listener) {
		this.listener = listener;
	}

	public void startTimer() {
		time = 0;
		startTime = SystemClock.elapsedRealtime();
		interrupted = false;
		thread = new Thread(this);
		thread.start();
	}

	public void interruptTimer() {
		time = getTime();
		interrupted = true;
	}

	public void continueTimer() {
		// Example: paused at 5000 ms and resumed at clock 20000, startTime becomes 15000, so
		// counting continues from 5000.
		startTime = SystemClock.elapsedRealtime() - time;
		interrupted = false;
	}

	/**
	 * Stops the thread and clears the time and the laps.
	 */
	public void resetTimer() {
		Thread t = thread;
		// Clearing the field first makes the loop's identity check fail even if the interrupt
		// arrives outside sleep.
		thread = null;
		if (t != null) t.interrupt();
		interrupted = false;
		time = 0;
		laps.clear();
	}

	public boolean isRunning() {
		return thread != null;
	}

	public boolean isInterrrupted() {
		return interrupted;
	}

	private long getTime() {
		return (thread == null || interrupted) ? time : SystemClock.elapsedRealtime() - startTime;
	}

	/**
	 * @return the time as hours:minutes:seconds.tenths, e.g. "00:01:05.3"
	 */
	public String getRunTime() {
		long t = getTime() / 100;
		// Traced: 65300 ms gives t = 653 tenths, which is 0 h, 1 min, 5 s and 3 tenths.
		return String.format(Locale.US, "%02d:%02d:%02d.%d", t / 36000, t / 600 % 60, t / 10 % 60, t % 10);
	}

	public void newLap() {
		laps.add(getRunTime());
	}

	public List<String> getLapList() {
		return laps;
	}

	@Override
	public void run() {
		Thread me = Thread.currentThread();
		// The identity check also retires an older loop when startTimer replaces the thread.
		while (thread == me) {
			// Paused time is not pushed; the listener is called on this thread, not the UI thread.
			if (!interrupted) listener.setTime(getRunTime());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
