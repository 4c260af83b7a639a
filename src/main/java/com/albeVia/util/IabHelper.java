/*
 * Connects to the store's billing service and, once it is set up, runs product queries, purchases
 * and consumption through it. startSetup binds the service and sets mSetupDone only after the
 * service confirms version 3 "inapp" billing; every later operation checks mSetupDone and mService
 * first. launchPurchaseFlow stores the request code and listener, and handleActivityResult takes
 * them back when the purchase screen returns. The query and consume calls each run on a new thread
 * and post their result to the main looper through mHandler, where it is dropped once dispose has
 * run. Purchase data is passed on only if verifyPurchase accepts its signature.
 */
package com.albeVia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zalvivo.constants.InAppConstants;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3) for one-time ("inapp") products:
 * binds the service, queries owned purchases and product details, starts the store's purchase
 * screen and reads its result, and consumes purchases. Every purchase the store reports is checked
 * against the app's public key; one whose signature does not verify is not accepted.
 *
 * Listeners are called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Store response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper error codes (the same codes IabResult names)
	public static final int IABHELPER_ERROR_BASE = -1000;
	/**
	 * The helper codes are negative and the store codes above run from 0 to 8, so one int can
	 * carry either kind, as the IabResult constructors here receive both.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_NOT_SETUP = -1009;
	public static final int IABHELPER_ASYNC_OPERATION_FAILED = -1010;
	/**
	 * Returned by getResponseCodeFromBundle when RESPONSE_CODE holds something other than an
	 * Integer or a Long.
	 */
	public static final int IABHELPER_UNEXPECTED_BUNDLE_TYPE = -1011;

	/**
	 * Sent with every service call, including the isBillingSupported check that decides whether
	 * setup succeeds.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * setPackage in startSetup makes the bind intent explicit, which bindService requires on
	 * Android 5.0 and later.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	// Keys of the store's bundles and result intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * queryPurchases keeps requesting pages while the store returns a non-empty token under this
	 * key.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so the background query and consume threads deliver their
	 * listeners' calls on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind; the background methods copy
	 * it into a local once, so a concurrent clear cannot null it between the check and the call.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after isBillingSupported returned OK; a service disconnect sets it back to false.
	 */
	private boolean mSetupDone = false;
	/**
	 * Never reset: once dispose has run, startSetup refuses and results already posted are
	 * dropped.
	 */
	private boolean mDisposed = false;
	/**
	 * These two hold the single pending purchase; a second launchPurchaseFlow replaces the first
	 * one's code and listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// getApplicationContext can return null for some contexts, and then the given context is
		// kept.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing; the listener gets the
	 * outcome. Returns whether the service could be bound at all (false: the listener has already
	 * been told that billing is unavailable).
	 */
	public boolean startSetup(final OnIabSetupFinishedListener listener) {
		// A disposed helper returns false without calling the listener.
		if (mDisposed)
			return false;
		if (mSetupDone) {
			// Already set up: the listener is called right away, on the caller's thread.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Already set up."));
			return true;
		}
		// unbindService also clears mService, so nothing from the earlier binding stays in use.
		if (mServiceConn != null) {
			// A previous set-up that failed: bind afresh.
			unbindService();
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// If dispose ran while binding was in progress, the listener is never called.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(binder);
				if (mService == null) {
					unbindService();
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Set before the listener runs, so the listener can start a purchase or a
					// query at once.
					mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					// mSetupDone stays false but the connection stays registered; a later
					// startSetup unbinds it through the check above.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The binding stays registered, so if the system reconnects, onServiceConnected
				// runs again and repeats the support check and the listener call.
				mService = null;
				mSetupDone = false;
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(STORE_PACKAGE);
		boolean bound;
		try {
			// bindService returns false when no matching service exists, and throws
			// SecurityException when binding is not allowed.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			// Cleared so that a later startSetup does not try to unbind a connection that was
			// never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
		return bound;
	}

	public void dispose() {
		mSetupDone = false;
		// Set before unbinding; without it a callback that arrives before the unbind takes effect
		// would still fill in mService.
		mDisposed = true;
		unbindService();
		// With the listener gone, handleActivityResult returns false for any purchase result that
		// arrives afterwards.
		mPurchaseListener = null;
	}

	private void unbindService() {
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Billing service was not bound.");
			}
		}
		// Both fields are cleared even when no connection existed, so later calls see the helper
		// as not set up.
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Opens the store's purchase screen for sku. Its result comes back through the activity's
	 * onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Checked on the caller's thread, so the listener is told synchronously when setup has not
		// finished.
		if (!mSetupDone || mService == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SETUP, "IAB helper is not set up."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A bundle with no RESPONSE_CODE counts as OK, so only the missing buy intent below
			// catches an empty answer.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase screen from the store."), null);
				return;
			}
			// Saved before the screen starts, so that handleActivityResult can match the result
			// even if it arrives quickly.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clears any pending listener, so no later activity result is delivered to it.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the store's purchase screen result. Returns false when requestCode is not the one of
	 * the purchase this helper is waiting for; otherwise the purchase listener gets the outcome and
	 * this returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checking the listener as well keeps a result with request code 0 from matching when no
		// purchase was ever launched, since mRequestCode starts at 0.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each result is delivered once and a listener that
		// starts a new purchase keeps its own registration.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// getExtras may be null, and a null bundle counts as OK; with RESULT_OK such a result then
		// fails below as missing purchase data, giving IABHELPER_UNKNOWN_ERROR.
		int responseCode = getResponseCodeFromBundle(data.getExtras());
		// The store code counts only together with RESULT_OK. For example, RESULT_OK with code 7
		// gives "Problem purchasing item." with 7, while RESULT_CANCELED always gives
		// IABHELPER_USER_CANCELLED, whatever the code is.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verification so that a failure message can name the sku;
				// unparseable data is reported as BAD_RESPONSE without being verified.
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// A purchase whose signature fails is never handed to the listener; it gets a null
			// purchase.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Fetches details only for the products already owned.
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Queries the owned purchases (and, with querySkuDetails, the details of those and of moreSkus)
	 * on a background thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Each call gets its own thread and Inventory, so overlapping queries do not share
		// results.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				int response = queryPurchases(inv);
				// Details are requested only when the purchase query returned OK; a signature
				// failure therefore skips them.
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
					response = querySkuDetails(inv, moreSkus);
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The inventory is handed over only when the result reports success, so
						// the verified purchases gathered before a signature failure are not
						// passed on.
						if (!mDisposed)
							listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}, "IabHelper-query").start();
	}

	/** Consumes the purchase on a background thread so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed)
							listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	private IabResult consume(Purchase purchase) {
		// Local copy: dispose or a disconnect on the main thread can null mService while this runs
		// on a background thread.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null)
			return new IabResult(IABHELPER_NOT_SETUP, "IAB helper is not set up.");
		String token = purchase.getToken();
		// Purchase reads the token with optString, so a missing token arrives here as an empty
		// string.
		if (TextUtils.isEmpty(token))
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK)
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			return new IabResult(response, "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
		}
	}

	/** Adds the owned purchases whose signature verifies; any that does not gives VERIFICATION_FAILED. */
	private int queryPurchases(Inventory inv) {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null)
			return IABHELPER_NOT_SETUP;
		boolean verificationFailed = false;
		String continueToken = null;
		try {
			do {
				// The first page is requested with a null token.
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCodeFromBundle(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return response;
				// All three lists must be present; the item list is checked but its contents are
				// not read.
				if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
						|| !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
					return IABHELPER_BAD_RESPONSE;
				ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					// If the signature list is shorter than the data list, the missing signature
					// is null, so that purchase fails verification.
					String signature = i < signatureList.size() ? signatureList.get(i) : null;
					if (verifyPurchase(purchaseData, signature)) {
						// A JSONException from any purchase ends the whole query as BAD_RESPONSE
						// and discards every page already read.
						inv.addPurchase(new Purchase(purchaseData, signature));
					} else {
						Log.w(TAG, "Purchase signature verification failed; purchase not added.");
						// The loop goes on past a failure: with 3 purchases of which 1 fails, 2
						// are added and VERIFICATION_FAILED is returned.
						verificationFailed = true;
					}
				}
				// getString returns null when the key is absent, which ends the loop after the
				// last page.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return IABHELPER_REMOTE_EXCEPTION;
		} catch (JSONException e) {
			return IABHELPER_BAD_RESPONSE;
		}
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) {
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			// Duplicates are skipped, so owned skus that also appear in moreSkus are requested
			// once.
			for (String sku : moreSkus)
				if (!skuList.contains(sku))
					skuList.add(sku);
		}
		// With no owned products and no extra skus, the service is not called at all.
		if (skuList.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		IInAppBillingService service = mService;
		// No mSetupDone check: this runs only after queryPurchases has already passed that check.
		if (service == null)
			return IABHELPER_NOT_SETUP;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		try {
			Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			int response = getResponseCodeFromBundle(skuDetails);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
				return IABHELPER_BAD_RESPONSE;
			// A JSON error in one entry ends with BAD_RESPONSE, and then the caller does not pass
			// the inventory on.
			for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
				inv.addSkuDetails(new SkuDetails(json));
		} catch (RemoteException e) {
			return IABHELPER_REMOTE_EXCEPTION;
		} catch (JSONException e) {
			return IABHELPER_BAD_RESPONSE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** A missing code means OK (the store leaves it out on success). */
	private static int getResponseCodeFromBundle(Bundle b) {
		// A null bundle or a missing code gives OK. Integer 7 and Long 7 both give 7, while a
		// String "7" gives IABHELPER_UNEXPECTED_BUNDLE_TYPE.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer || o instanceof Long)
			return ((Number) o).intValue();
		return IABHELPER_UNEXPECTED_BUNDLE_TYPE;
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the app's
	 * public key. A missing or unreadable key, data or signature never verifies.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// With an empty public key, no purchase verifies, so every owned purchase is left out and
		// each query reports VERIFICATION_FAILED.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is Base64-decoded and parsed as an X.509-encoded RSA key on each call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase JSON exactly as received, which
			// is why the unparsed string is checked and not values taken from it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	/**
	 * The text for known codes comes from InAppConstants; any other code, such as 2, gives
	 * "2:Unknown".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return InAppConstants.billing_response_user_canceled;
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return InAppConstants.billing_response_billing_unavailable;
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return InAppConstants.billing_response_item_unavailable;
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return InAppConstants.billing_response_developer_error;
		case BILLING_RESPONSE_RESULT_ERROR: return InAppConstants.billing_response_error;
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return InAppConstants.billing_response_item_already_owned;
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return InAppConstants.billing_response_item_not_owned;
		case IABHELPER_ERROR_BASE: return InAppConstants.iabhelper_error_base;
		case IABHELPER_REMOTE_EXCEPTION: return InAppConstants.iabhelper_remote_exception;
		case IABHELPER_BAD_RESPONSE: return InAppConstants.iabhelper_bad_response;
		case IABHELPER_VERIFICATION_FAILED: return InAppConstants.iabhelper_verification_failed;
		case IABHELPER_SEND_INTENT_FAILED: return InAppConstants.iabhelper_send_intent_failed;
		case IABHELPER_USER_CANCELLED: return InAppConstants.iabhelper_user_cancelled;
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return InAppConstants.iabhelper_unknown_purchase_response;
		case IABHELPER_MISSING_TOKEN: return InAppConstants.iabhelper_missing_token;
		case IABHELPER_UNKNOWN_ERROR: return InAppConstants.iabhelper_unknown_error;
		case IABHELPER_NOT_SETUP: return InAppConstants.iabhelper_not_setup;
		case IABHELPER_ASYNC_OPERATION_FAILED: return InAppConstants.iabhelper_async_operation_failed;
		case IABHELPER_UNEXPECTED_BUNDLE_TYPE: return InAppConstants.iabhelper_unexpected_bundle_type;
		default: return code + ":Unknown";
		}
	}
}
