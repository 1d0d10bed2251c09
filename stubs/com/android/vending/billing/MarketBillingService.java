// Stand-in for the Market app's billing service: there is no Market here, so billing is unavailable.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The RESPONSE_CODE every request gets. Only a test may set another one.
	 */
	public static int responseCode = RESULT_BILLING_UNAVAILABLE;

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", responseCode);
				return response;
			}
		};
	}
}
