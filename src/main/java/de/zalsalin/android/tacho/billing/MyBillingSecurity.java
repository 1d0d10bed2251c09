/*
 * Issues random nonces and accepts a signed purchase answer only when two checks pass: its
 * SHA1withRSA signature verifies against the app's public key, and its nonce is one this class
 * issued and has not yet consumed. generateNonce and verifyPurchase share the static nonce set and
 * are synchronized on the class, so issuing and consuming never interleave. A verified answer
 * becomes a list of VerifiedPurchase objects, and any failure yields null.
 */
package de.zalsalin.android.tacho.billing;

import android.util.Base64;
import android.util.Log;

import de.zalsalin.android.tacho.data.TachoManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the Market's signed purchase answers. Only answers that carry a nonce of one of the
 * app's own requests and whose signature matches the app's public key are accepted.
 */
public class MyBillingSecurity {
	private static final String TAG = "AndroidTacho.MyBillingSecurity";

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * A nonce stays here from generateNonce until the first answer that carries it passes both
	 * checks. A second answer with the same nonce is then refused.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	/**
	 * @return the purchases of signedData, or null when the signature, the data or the nonce fails
	 */
	public static synchronized ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		try {
			// The public key is made of the two key parts the app holds.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
					Base64.decode(TachoManager.TAG1 + MyBillingService.TAG1, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "Signature verification failed.");
				return null;
			}
			JSONObject json = new JSONObject(signedData);
			// A missing nonce field reads as 0. The nonce is checked only after the signature, so
			// an answer with a bad signature never consumes a pending nonce.
			if (!knownNonces.remove(json.optLong("nonce"))) {
				Log.w(TAG, "Unknown nonce.");
				return null;
			}
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				VerifiedPurchase vp = new VerifiedPurchase();
				// The state is the ordinal: 0 purchased, 1 canceled, 2 refunded. Any other number
				// throws, and the catch turns the whole answer into null.
				vp.purchaseState = PurchaseState.values()[o.getInt("purchaseState")];
				vp.notificationId = o.has("notificationId") ? o.getString("notificationId") : null;
				vp.productId = o.getString("productId");
				vp.orderId = o.optString("orderId", "");
				vp.purchaseTime = o.getLong("purchaseTime");
				vp.developerPayload = o.optString("developerPayload", null);
				purchases.add(vp);
			}
			return purchases;
		} catch (Exception e) {
			Log.w(TAG, "Purchase not verified: " + e);
			return null;
		}
	}
}
