/*
 * Bridges the app and the Market in-app billing service, and keeps the ad-free flag in
 * TachoManager in line with verified purchase states. onCreate binds to the remote billing
 * service, and onServiceConnected stores its interface in mService. Activities bind to this
 * service and get a BillingServiceBinder, whose methods build request bundles with
 * makeRequestBundle and send them through mService. Purchase-state intents arrive through onStart,
 * where their signed data is verified. Each verified purchase updates the flag in handleResponse
 * and posts the activity's callback runnable on its handler, and the notifications are then
 * confirmed.
 */
package de.zalsalin.android.tacho.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import de.zalsalin.android.tacho.data.TachoManager;

import java.util.ArrayList;

public class MyBillingService extends Service implements ServiceConnection {
	private static final String	TAG= "AndroidTacho."+MyBillingService.class.getSimpleName();

	public static final String TAG1= "35T/EKSxp76cARN1ZSVzspVBWYT/qxdje5N1VThBR9zTndGCmkdMT0";

	public static final String ACTION_GET_PURCHASE_INFORMATION= "de.zalsalin.android.tacho.billing.GET_PURCHASE_INFORMATION";
	public static final String ACTION_CONFIRM_NOTIFICATION= "de.zalsalin.android.tacho.billing.CONFIRM_NOTIFICATION";
	public static final String ACTION_RESTORE_TRANSACTIONS= "de.zalsalin.android.tacho.billing.RESTORE_TRANSACTIONS";

	public static final String ACTION_NOTIFY= "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED= "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_RESPONSE_CODE= "com.android.vending.billing.RESPONSE_CODE";


	/**
	 * The Intent extra that stores the notification ID(s).
	 */
	public static final String NOTIFICATION_ID= "notification_id";

	/**
	 * The request key for the list of notification IDs.
	 */
	public static final String NOTIFY_IDS= "NOTIFY_IDS";

	// these are the various response codes that Market may return

	/**
	 * Successful response code.
	 */
	public static final int RESULT_OK= 0;

	/**
	 * User pressed back or canceled a dialog.
	 */
	public static final int RESULT_USER_CANCELED= 1;

	public static final int RESULT_SERVICE_UNAVAILABLE= 2;

	public static final int RESULT_BILLING_UNAVAILABLE= 3;

	public static final int RESULT_ITEM_UNAVAILABLE= 4;

	public static final int RESULT_DEVELOPER_ERROR= 5;

	public static final int RESULT_ERROR= 6;

	public static final String DEVELOPER_PAYLOAD= "DEVELOPER_PAYLOAD";

	public static final String CHECK_BILLING_SUPPORTED= "CHECK_BILLING_SUPPORTED";
	public static final String RESPONSE_CODE= "RESPONSE_CODE";

	public static final String PURCHASE_INTENT= "PURCHASE_INTENT";

	public static final String ITEM_ID= "ITEM_ID";

	public static final String INAPP_SIGNED_DATA= "inapp_signed_data";
	public static final String INAPP_SIGNATURE= "inapp_signature";

	public static final String REQUEST_NONCE= "NONCE";
	public static final String REQUEST_ID= "REQUEST_ID";

	public static final String INAPP_REQUEST_ID= "request_id";
	public static final String INAPP_RESPONSE_CODE= "response_code";

	public static final String PACKAGE_NAME= "PACKAGE_NAME";

	public static final String API_VERSION= "API_VERSION";
	public static final String BILLING_REQUEST= "BILLING_REQUEST";


	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so every binder
	 * request made in those windows fails inside its try block and is only logged.
	 */
	private IMarketBillingService mService;
	private BillingServiceBinder binder;
	private Intent billingServiceIntent;
	/**
	 * The handler and runnable are set through the binder. handleResponse posts the runnable to
	 * this handler after each verified purchase, and posts nothing while no handler is set.
	 */
	private Handler mCallbackHandler;
	private Runnable runnableBilling;

	protected TachoManager manager;


	@Override
	public void onCreate() {
		super.onCreate();

		binder= new BillingServiceBinder();
		manager= TachoManager.getManager(this);

		try  {
			billingServiceIntent= new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// BIND_AUTO_CREATE starts the billing service if needed. The connection is delivered
			// later in onServiceConnected, so mService cannot be used yet when onCreate returns.
			boolean bindResult= bindService(billingServiceIntent, this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				Log.i(TAG, "MarketBillingService bind successful.");
			} else {
				Log.e(TAG,"Could not bind to the MarketBillingService.");
			}
		} catch(Exception e) {
			Log.e(TAG,"Exeption on bind MarketBillingService: "+e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unbindService(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(intent!=null){
			String action= intent.getAction();
			if(action!=null){
				// Each action is handled only through binder methods or local verification, so
				// nothing here runs until mService is connected, except the state update.
				if(ACTION_CONFIRM_NOTIFICATION.equals(action)){
					String[] mNotifyIds= intent.getStringArrayExtra(NOTIFICATION_ID);
					binder.confirmTransaction(mNotifyIds );
				} else if(ACTION_GET_PURCHASE_INFORMATION.equals(action)){
					// Only a single notification ID is read for this action, and it is wrapped in
					// a one-element array for the request.
					String mNotifyIds= intent.getStringExtra(NOTIFICATION_ID);
					binder.getPurchaseInformation(new String[]{mNotifyIds});
				} else if(ACTION_PURCHASE_STATE_CHANGED.equals(action)){
					String signedData= intent.getStringExtra(INAPP_SIGNED_DATA);
					String signature= intent.getStringExtra(INAPP_SIGNATURE);

					// When verification returns null, handling ends without confirming
					// notifications or marking the ad-free state as checked.
					ArrayList<MyBillingSecurity.VerifiedPurchase> purchases= MyBillingSecurity.verifyPurchase(signedData, signature);
					if (purchases == null) {
						return;
					}

					ArrayList<String> notifyList= new ArrayList<String>();
					for (MyBillingSecurity.VerifiedPurchase vp : purchases) {
						// A purchase without a notification ID is still applied to the flag but is
						// not confirmed.
						if (vp.notificationId != null) {
							notifyList.add(vp.notificationId);
						}

						handleResponse(vp);
					}

					//Confirm Notifications
					if (!notifyList.isEmpty()) {
						String[] mNotifyIds= notifyList.toArray(new String[notifyList.size()]);
						binder.confirmTransaction(mNotifyIds);
					}

					// Setting this makes later connections in onServiceConnected skip
					// restoreTransaction.
					manager.setAdFreeChecked(true);

				} else if(ACTION_RESPONSE_CODE.equals(action)){
					// Response codes are not handled.
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "MyBillingService connected.");

		mService= IMarketBillingService.Stub.asInterface(service);

		// The restore runs only while no state change has been handled yet. Its purchases are not
		// in the returned bundle, and the flag is set only once an ACTION_PURCHASE_STATE_CHANGED
		// intent is processed in onStart.
		if(!manager.isAdFreeChecked()){
			binder.restoreTransaction();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(TAG, "MyBillingService disconnected.");
		mService= null;
	}

	/**
	 * Base bundle for every request: the method name, API version 1 and this package's name.
	 * Callers add the extras specific to each method.
	 */
	protected Bundle makeRequestBundle(String method)
	{
		Bundle request= new Bundle();
		request.putString(BILLING_REQUEST, method);
		request.putInt(API_VERSION, 1);
		request.putString(PACKAGE_NAME, getPackageName());
		return request;
	}

	/**
	 * States other than PURCHASED, REFUNDED or CANCELED leave the ad-free flag as it was. The
	 * callback is posted once per purchase, so a batch of three verified purchases posts it three
	 * times.
	 */
	private void handleResponse(MyBillingSecurity.VerifiedPurchase response){

		// check if purchased or not.
		if (response.purchaseState== MyBillingSecurity.PurchaseState.PURCHASED) {
			manager.setAdFree(true);
		} else if (response.purchaseState== MyBillingSecurity.PurchaseState.REFUNDED) {
			manager.setAdFree(false);
		} else if (response.purchaseState== MyBillingSecurity.PurchaseState.CANCELED) {
			manager.setAdFree(false);
		}

		//Trigger Listener
		if(mCallbackHandler!=null){
			mCallbackHandler.post(runnableBilling);
		}
	}

	/**
	 * onBind hands this same instance to every client. Its setters write the outer service's
	 * fields, and its requests go through mService.
	 */
	public class BillingServiceBinder extends Binder {

		public void setActivityCallbackHandler(Handler callbackHandler){
			mCallbackHandler= callbackHandler;
		}

		public void setRunnableBilling(Runnable runnable) {
			runnableBilling= runnable;
		}

		/**
		 * Returns false for any non-OK code and also for any exception, including a call made
		 * before the service connection exists.
		 */
		public boolean isBillingSupported() {
			boolean ok= false;

			try {
				Bundle request= makeRequestBundle(CHECK_BILLING_SUPPORTED);
				Bundle response= mService.sendBillingRequest(request);

				int rc= response.getInt(RESPONSE_CODE);
				ok= (rc==RESULT_OK);
			} catch (Exception e) {
				Log.e(TAG, "CheckBillingSupport exception: "+e);
			}

			return ok;
		}

		public void purchase(Context mActivity, String mDeveloperPayload){
			try {
				String itemId= "addfree";

				Bundle request= makeRequestBundle("REQUEST_PURCHASE");
				request.putString(ITEM_ID, itemId );

				if (mDeveloperPayload!=null) {
					request.putString(DEVELOPER_PAYLOAD, mDeveloperPayload);
				}

				Bundle response= mService.sendBillingRequest(request);

				int responseCode= response.getInt(RESPONSE_CODE);

				// A non-OK code is thrown into the method's own catch, so the caller gets no
				// result either way and only the log shows the failure.
				if (responseCode==RESULT_OK) {
					PendingIntent pendingIntent= (PendingIntent) response.getParcelable(PURCHASE_INTENT);

					Intent intent= new Intent();
					// Starts the purchase flow from the caller's context, using the PendingIntent
					// that the billing service returned.
					mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				} else {
					throw new Exception("Error on REQUEST_PURCHASE: "+responseCode);
				}

			} catch (Exception e) {
				Log.e(TAG, "Purchase exception: "+e);
			}
		}

		public void getPurchaseInformation(String[] mNotifyIds){
			try {
				// A fresh nonce is generated for each request. Only the immediate response code is
				// checked; the purchase details themselves are not in this bundle.
				long mNonce= MyBillingSecurity.generateNonce();
				Bundle request= makeRequestBundle("GET_PURCHASE_INFORMATION");
				request.putLong(REQUEST_NONCE, mNonce);
				request.putStringArray(NOTIFY_IDS, mNotifyIds);

				Bundle response= mService.sendBillingRequest(request);

				int rc= response.getInt(RESPONSE_CODE);
				if(rc!=RESULT_OK){
					throw new Exception("Error on GET_PURCHASE_INFORMATION: "+rc);
				}

			} catch (Exception e) {
				Log.e(TAG, "getPurchaseInformation exception: "+e);
			}
		}

		public void confirmTransaction(String[] mNotifyIds){
			try {
				Bundle request= makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray(NOTIFY_IDS, mNotifyIds);

				Bundle response= mService.sendBillingRequest(request);

				int rc= response.getInt(RESPONSE_CODE);
				if(rc!=RESULT_OK){
					throw new Exception("Error on CONFIRM_NOTIFICATIONS: "+rc);
				}
			}
			 catch (Exception e) {
				Log.e(TAG, "CheckPurchase exception: "+e);
			}
		}

		public void restoreTransaction() {
			try {
				long mNonce= MyBillingSecurity.generateNonce();
				Bundle request= makeRequestBundle("RESTORE_TRANSACTIONS");
				request.putLong(REQUEST_NONCE, mNonce);

				Bundle response= mService.sendBillingRequest(request);

				int rc= response.getInt(RESPONSE_CODE);
				if(rc!=RESULT_OK){
					throw new Exception("Error on RESTORE_TRANSACTIONS: "+rc);
				}
			} catch (Exception e) {
				Log.e(TAG, "CheckPurchase exception: "+e);
			}
		}
	}
}
