/*
 * Five void callbacks that take no arguments, so each only signals that an event happened and
 * carries no data.
 */
package de.zalsalin.android.tacho.service;

/**
 * Callbacks of the screens bound to TachoManagerService.
 */
public interface TachoManagerServiceListener {
	public void serviceConnected();

	public void refreshLocation();

	public void refreshSatStatus();

	public void ttsStatusChanged();

	public void refreshViewStatus();
}
