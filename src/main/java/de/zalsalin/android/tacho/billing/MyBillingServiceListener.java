/*
 * Callback contract for components that refresh their display of the ad status.
 */
package de.zalsalin.android.tacho.billing;

public interface MyBillingServiceListener {
	public void refreshAdStatus();
}
