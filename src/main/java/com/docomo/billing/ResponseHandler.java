/*
 * Holds at most one PurchaseObserver in a static field and passes each answer on to it. Every
 * method is synchronized on the class, so registering a new observer and delivering an answer
 * never interleave. An answer that arrives while no observer is registered is dropped.
 */
package com.docomo.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.docomo.billing.Consts.ResponseCode;

/**
 * Passes the billing service's answers on to the registered PurchaseObserver (the one on screen).
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// Replaces any earlier observer; registering null stops delivery.
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postBillingSupported(supported);
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}
}
