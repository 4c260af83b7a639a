/*
 * Drives one consumable in-app purchase of the product bundleID through IabHelper, then records,
 * awards, consumes and forgets it. A purchase result, or an inventory check after a cancel,
 * inserts an InAppTransactionStatus row with status 0 keyed by order id. awardPurchasedToUser then
 * grants the pack or credits and sets status 1, consumePurchase consumes the purchase, and the
 * consume listener deletes the row. Each step that fails is retried on the main looper after
 * ZalvivoInAppManager.INAPP_RETRY_TIME. The purchase listener is reached through
 * handleActivityResult, so the activity has to forward its results there.
 */
package com.albeVia;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.albeVia.util.IabHelper;
import com.albeVia.util.IabResult;
import com.albeVia.util.Inventory;
import com.albeVia.util.Purchase;
import com.albeVia.util.SkuDetails;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.managers.ZalvivoInAppManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.Stack;

public class InAppBillingPurchase {

	private String bundleID = null;
	private IabHelper mHelper = null;
	private int mRequestCode;
	/**
	 * Set once any startSetup succeeds. checkIfOwned and consumePurchase read it to skip a second
	 * setup, while launchPurchaseFlow sets up every time.
	 */
	private boolean mSetupDone = false;
	/**
	 * When non-null the purchase is a pack: a setup failure calls packPurchaseFailed, a success
	 * queues the pack as in progress, and the award marks the pack instead of adding credits.
	 */
	private String packID = null;

	public InAppBillingPurchase(String bundleID) {
		this.bundleID = bundleID;
		mHelper = new IabHelper(ZalvivoActivity.getInstance(),
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
	}

	public IabHelper.OnIabPurchaseFinishedListener getmPurchaseFinishedListener() {
		return mPurchaseFinishedListener;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	/**
	 * Stores packID before starting.
	 */
	public void launchPurchaseFlow(int requestCode, String packID) {
		this.packID = packID;
		launchPurchaseFlow(requestCode);
	}

	/**
	 * The one-argument form keeps any packID set earlier. The purchase is launched only from the
	 * setup callback after setup succeeds; on setup failure the user gets the purchase_retry alert
	 * and nothing is launched.
	 */
	public void launchPurchaseFlow(int requestCode) {
		mRequestCode = requestCode;

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mSetupDone = true;
					mHelper.launchPurchaseFlow(ZalvivoActivity.getInstance(),
							bundleID, mRequestCode, mPurchaseFinishedListener);
				} else {
					if (packID != null) {
						SmartToyAccounts.packPurchaseFailed();
					}
					InAppBillingManager.alert(ZalvivoUtil
							.getLocalizedString(R.string.purchase_retry));
				}
			}
		});
	}

	/**
	 * Returns whether the helper recognised this result; mPurchaseFinishedListener is reached
	 * through this call.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Listener that's called when we finish an item/subscription purchase
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Success and not-owned results both go on to record the purchase. A cancel schedules
			// an inventory check, and any other failure is left without handling.
			if (!result.isSuccess() && !result.isNotOwned()) {
				if (result.isCancelled()) {
					// After 10 seconds (10 * 1000 = 10000 ms), checkIfOwned looks in the inventory
					// for an unconsumed purchase of bundleID and records it if one is found.
					int waitTimeForQueryInventory = 10; // in seconds
					if (waitTimeForQueryInventory > 0) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								checkIfOwned();
							}
						}, waitTimeForQueryInventory * 1000);
					}
				} else if ((purchase != null && purchase.getSku() != null
						&& !purchase.getSku().equals(bundleID))
						|| result == null || !result.isFailure()) {
					// no handling for other results
				}

			} else {
				// Only a successful pack purchase is queued as payment in progress; a not-owned
				// result skips the queue but is still recorded.
				if (packID != null && result.isSuccess()) {
					SmartToyAccounts.addPackIDInPaymentInProgressQue(packID);
				}
				insertInAppTransactionStatusEntry(purchase);
			}
		}
	};

	private void checkIfOwned() {
		if (!mSetupDone) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						mSetupDone = true;
						matchSkus();

					}
				}
			});
		} else {
			matchSkus();
		}
	}

	/**
	 * Pops the unconsumed purchases one by one and records only the first whose SKU equals
	 * bundleID. A failed query records nothing and is not retried.
	 */
	private void matchSkus() {
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						if (!result.isFailure()) {
							Stack<Purchase> stackSku = InAppBillingManager
									.getInstance().getSkusNotConsumed(inventory);
							int l = stackSku.size();
							for (int i = 0; i < l; i++) {
								Purchase currentPurchase = stackSku.pop();
								if (currentPurchase.getSku().equals(
										bundleID)) {
									insertInAppTransactionStatusEntry(currentPurchase);
									break;
								}
							}
						}
					}
				});
	}

	/**
	 * An existing row for this order id means the purchase is already being handled, so nothing
	 * happens and a repeated callback cannot award twice. A new row starts at status 0, and the
	 * purchase is awarded only after the insert succeeds.
	 */
	private void insertInAppTransactionStatusEntry(Purchase purchase) {
		InAppTransactionStatus iapts = InAppBillingManager.getInstance()
				.getPendingInAppSkusWithStatus(purchase.getOrderId());
		if (iapts == null) {
			boolean status = InAppBillingManager
					.getInstance()
					.insertOrUpdateInAppTransactionStatus(
							new InAppTransactionStatus(
									purchase.getOrderId(),purchase.getToken(),
									purchase.getSku(),
									0));
			if (!status) {
				rescheduleInsertInAppTransactionStatusEntry(purchase);
			} else {
				awardPurchasedToUser(purchase);
			}
		}
	}

	/**
	 * Notes : If insertion of InAppTransactionStatus failed then reschedule
	 * this.
	 */
	private void rescheduleInsertInAppTransactionStatusEntry(
			final Purchase purchase) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				insertInAppTransactionStatusEntry(purchase);
			}
		}, ZalvivoInAppManager.INAPP_RETRY_TIME);
	}

	/**
	 * Awards only while the row's status is 0. A row at another status, or no row, goes straight
	 * to consumption, so the purchase is not granted again.
	 */
	public void awardPurchasedToUser(Purchase purchase) {
		boolean updationSuccessful = false;

		InAppTransactionStatus tranStatus = InAppBillingManager.getInstance()
				.getPendingInAppSkusWithStatus(purchase.getOrderId());
		if (tranStatus != null) {
			if (tranStatus.getStatus() == 0) {
				try {
					// Pack purchases pass the purchase's text, Base64-encoded without line breaks,
					// together with its signature, to markAPackPurchased.
					if (packID != null) {
						SmartToyAccounts.markAPackPurchased(Base64.encodeToString(
							purchase.toString().getBytes(), Base64.NO_WRAP),
							purchase.getSignature());
					} else {
						SkuDetails skuDetail = null;
						int creditsBought = 0;
						String sku = null;
						double amountUSD = 0;

						if (purchase != null && purchase.getSku() != null) {
							sku = purchase.getSku();
							skuDetail = InAppBillingManager.getInstance()
									.skuDetailForProductID(sku);
							// Maps the SKU to credits and a USD amount; for example tier13 gives
							// 15 credits at 12.99. An unlisted SKU gives 0 credits and 0.0 but
							// still runs every step below.
							if (sku.equals("com.zalvivo.purchase.tier3")) {
								creditsBought = 3;
								amountUSD = 2.99;
							} else if (sku
									.equals("com.zalvivo.purchase.tier13")) {
								creditsBought = 15;
								amountUSD = 12.99;
							} else if (sku
									.equals("com.zalvivo.purchase.tier22")) {
								creditsBought = 30;
								amountUSD = 21.99;
							} else if (sku
									.equals("com.zalvivo.purchase.tier40")) {
								creditsBought = 60;
								amountUSD = 39.99;
							}
						}
						SmartToyAccounts.creditsPurchased(creditsBought);
						// The server update is handed to runOnExecutor rather than run inline.
						SmartToyApplication.getInstance().runOnExecutor(
								new Runnable() {

									@Override
									public void run() {
										SmartToyAccounts
												.updateCreditsOnServer();
									}

								});

						SmartToyObservationCenter.getInstance()
								.notifyObservers(
										"CreditsPurchased",
										sku);
						// The confirmation email needs the store price, so it is sent only when
						// skuDetailForProductID found details for the SKU.
						if (skuDetail != null) {
							String uniqueId = ZalvivoInAppManager.uniqueToken();
							SmartToyAccounts
									.sendConfirmationEmailWithProductInfo(
											skuDetail.getPrice(), creditsBought,
											amountUSD, uniqueId);
						}
					}
					// Status 1 marks the purchase as awarded before consumption, so a later call
					// for the same order consumes it without awarding again.
					tranStatus
							.setStatus(1);
					InAppBillingManager.getInstance()
							.insertOrUpdateInAppTransactionStatus(tranStatus);
					updationSuccessful = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any exception above leaves the purchase unconsumed and retries the whole award
				// after INAPP_RETRY_TIME.
				if (updationSuccessful) {
					consumePurchase(purchase);
				} else {
					rescheduleAwardPurchasedToUser(purchase);
				}
			} else {
				consumePurchase(purchase);
			}
		} else {
			consumePurchase(purchase);
		}
	}

	/**
	 * Notes : If updating of InAppTransactionStatus failed then reschedule this.
	 */
	private void rescheduleAwardPurchasedToUser(final Purchase purchase) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				awardPurchasedToUser(purchase);
			}
		}, ZalvivoInAppManager.INAPP_RETRY_TIME);
	}

	/**
	 * Uses the earlier setup when there was one; otherwise it sets up first and retries after
	 * INAPP_RETRY_TIME if setup fails.
	 */
	public void consumePurchase(final Purchase purchase) {
		if (mSetupDone) {
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						mSetupDone = true;
						mHelper.consumeAsync(purchase,
								mConsumeFinishedListener);
					} else {
						rescheduleConsume(purchase);
					}
				}
			});
		}
	}

	/**
	 * Notes : If consuming of purchase failed then reschedule this.
	 */
	private void rescheduleConsume(final Purchase purchase) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				consumePurchase(purchase);
			}
		}, ZalvivoInAppManager.INAPP_RETRY_TIME);
	}

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Not-owned counts as done because nothing is left to consume, so the row is deleted;
			// any other result retries consumption.
			if (result.isSuccess() || result.isNotOwned()) {
				deleteInAppTransactionStatusEntry(purchase);
			} else {
				rescheduleConsume(purchase);
			}
		}
	};

	/**
	 * Final step: removes the order's row, retrying a failed delete until it succeeds.
	 */
	private void deleteInAppTransactionStatusEntry(Purchase purchase) {
		boolean status = InAppBillingManager.getInstance()
				.deleteInAppTransactionStatus(purchase.getOrderId());
		if (!status) {
			rescheduleDeletionInAppTransactionStatusEntry(purchase);
		}
	}

	/**
	 * Notes : If deletion from database of consumed purchase failed then
	 * reschedule this.
	 */
	private void rescheduleDeletionInAppTransactionStatusEntry(
			final Purchase purchase) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				deleteInAppTransactionStatusEntry(purchase);
			}
		}, ZalvivoInAppManager.INAPP_RETRY_TIME);
	}
}
