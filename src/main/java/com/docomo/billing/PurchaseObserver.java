/*
 * Takes the billing answers that ResponseHandler hands over and calls the subclass's abstract
 * callbacks. The buy page is started right away from the given activity on the caller's thread.
 * Billing-support and purchase-response answers are posted through the handler, so the subclass
 * receives them on that handler's thread, whatever thread the billing call ran on.
 */
package com.docomo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.docomo.billing.Consts.PurchaseState;
import com.docomo.billing.Consts.ResponseCode;

/**
 * Receives the billing service's answers for one activity; the answers are delivered through the
 * given handler (the UI thread).
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Started with startIntentSender, so no result returns to the activity; if sending fails, the
	 * error is only logged and the subclass is not told.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting activity", e);
		}
	}

	void postBillingSupported(final boolean supported) {
		// The value is captured in the runnable, so the callback receives it later on the
		// handler's thread, after this method has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
