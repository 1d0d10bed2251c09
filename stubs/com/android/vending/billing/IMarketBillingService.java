// Stand-in for the Market's billing AIDL interface, written as Java: only the call the app makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Only an in-process service is reachable here, so any other binder gives null.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
