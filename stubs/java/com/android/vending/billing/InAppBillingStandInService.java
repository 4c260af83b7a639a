/*
 * Stand-in for the Google Play store's in-app billing service (API version 3). It supports billing,
 * knows no product details, owns nothing and answers every purchase request as cancelled by the
 * user (response 1). Only a test's own call (addOwnedPurchase) makes it report an owned purchase;
 * buying an owned SKU then answers "already owned" (7) and consuming its token removes it.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingStandInService extends Service {
	private static final ArrayList<String[]> owned = new ArrayList<String[]>(); // {sku, token, json, signature}

	/** For tests only: the store reports this purchase (Play's purchase JSON and its signature) as owned. */
	public static synchronized void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		owned.add(new String[] { o.getString("productId"), o.optString("purchaseToken", o.optString("token")), purchaseJson, signature });
	}

	/** For tests only: the store owns nothing again. */
	public static synchronized void clearOwnedPurchases() {
		owned.clear();
	}

	private static final IInAppBillingService.Stub BINDER = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = answer(0);
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			synchronized (InAppBillingStandInService.class) {
				for (String[] p : owned)
					if (p[0].equals(sku))
						return answer(7);
			}
			return answer(1);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			synchronized (InAppBillingStandInService.class) {
				for (String[] p : owned) {
					skus.add(p[0]);
					data.add(p[2]);
					signatures.add(p[3]);
				}
			}
			Bundle b = answer(0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (InAppBillingStandInService.class) {
				for (String[] p : owned)
					if (p[1].equals(purchaseToken)) {
						owned.remove(p);
						return 0;
					}
			}
			return 8;
		}
	};

	private static Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return BINDER;
	}
}
