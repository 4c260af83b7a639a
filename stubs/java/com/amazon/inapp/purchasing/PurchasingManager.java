/*
 * Stand-in for PurchasingManager of Amazon In-App Purchasing (v1). There is no Amazon store
 * here: every request gets a request id and is answered later on the main thread as FAILED, so
 * no user id is known, no item data arrives, purchases fail and nothing is owned.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class PurchasingManager {
	private static PurchasingObserver observer;
	private static int lastRequestId = 0;

	private PurchasingManager() {
	}

	public static void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = newRequestId();
		answer(new Answer() {
			void to(PurchasingObserver o) {
				o.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = newRequestId();
		answer(new Answer() {
			void to(PurchasingObserver o) {
				o.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.FAILED, null, null));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = newRequestId();
		answer(new Answer() {
			void to(PurchasingObserver o) {
				o.onPurchaseResponse(new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED, sku, null));
			}
		});
		return requestId;
	}

	private static synchronized String newRequestId() {
		return "standin-request-" + (++lastRequestId);
	}

	private abstract static class Answer {
		abstract void to(PurchasingObserver o);
	}

	private static void answer(final Answer answer) {
		final PurchasingObserver o = observer;
		if (o == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer.to(o);
			}
		});
	}
}
