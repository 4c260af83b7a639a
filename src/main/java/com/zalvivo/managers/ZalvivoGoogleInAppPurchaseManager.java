/*
 * Static front end for in-app purchases over a BillingService and an InAppBillingManager. setup
 * must run first: it stores the activity, creates the Handler, observer and service, registers the
 * observer, and warns if billing is unsupported. Purchases go either through purchase and
 * BillingService, whose callbacks reach DocomoPurchaseObserver, or through
 * InAppBillingManager.launchPurchaseFlow when its newer API is supported. The observer grants
 * coins or announces a pack purchase. The price getters ask InAppBillingManager and fall back to
 * fixed strings.
 */
package com.zalvivo.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.docomo.billing.BillingService;
import com.docomo.billing.Consts;
import com.docomo.billing.PurchaseObserver;
import com.docomo.billing.ResponseHandler;
import com.google.gson.reflect.TypeToken;
import com.albeVia.InAppBillingManager;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.ZalvivoUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public class ZalvivoGoogleInAppPurchaseManager {
	private static final String TAG = "Purchase";
	private static Activity _activity;

	/**
	 * purchase shows an error alert and returns while this is false. The only assignment in this
	 * class is the initial false.
	 */
	private static boolean _bReadyInappBilling = false;

	/**
	 * Always true; ZalvivoInAppManager consults it only for the Google store.
	 */
	public static boolean validProductsAvailable() {
		return true;
	}

	/**
	 * Replaces the language and/or country of the device into the given string.
	 * The pattern "%lang%" will be replaced by the device's language code and
	 * the pattern "%region%" will be replaced with the device's country code.
	 * 
	 * @param str
	 *            the string to operate on
	 * @return the string with the replaced patterns
	 */
	private static String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			// Example: under an en_US locale, "x/%lang%-%region%" becomes "x/en-us".
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	/**
	 * Shows a warning dialog that cannot be cancelled. OK only closes it, and the learn-more
	 * button opens the localized help URL through an ACTION_VIEW intent. It uses _activity, so
	 * setup must already have run. The dialog is returned already showing.
	 */
	private static Dialog createDialog(int titleId, int messageId)
	{
		String helpUrl = replaceLanguageAndRegion(ZalvivoUtil
				.getLocalizedString(R.string.help_url));
		Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				})
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener()
						{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						Intent intent = new Intent(
								Intent.ACTION_VIEW, helpUri);
						_activity.startActivity(intent);
					}
						});
		return builder.show();
	}

	/**
	 * Wraps the product name in bold HTML, appends the activity text, and hands the result to
	 * prependLogEntry.
	 */
	private static void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		prependLogEntry(contents);
	}

	private static void prependLogEntry(CharSequence cs) {
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
		contents.append('\n');
	}

	/**
	 * Created in setup. release and purchase dereference it without a null check.
	 */
	public static BillingService mBillingService;
	private static Handler mHandler;

	private static DocomoPurchaseObserver mDocomoPurchaseObserver;

	public static void setup(Activity activity) {
		// _activity must be assigned before the observer is built, because the observer's
		// constructor passes _activity to its superclass.
		_activity = activity;
		mHandler = new Handler();
		mDocomoPurchaseObserver = new DocomoPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(_activity);
		// Registration lets ResponseHandler deliver billing results to the observer's callbacks
		// below.
		ResponseHandler.register(mDocomoPurchaseObserver);
		// Check if billing is supported.
		if (!mBillingService.checkBillingSupported()) {

			createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
		}
	}

	public static void release(){
		mBillingService.unbind();
	}
	/**
	 * Logs an error and shows it in an alert dialog.
	 */
	static void complain(String message) {
		Log.e(TAG, "**** VoiceChangeCall Error: " + message);
		alert(ZalvivoUtil.getLocalizedString(R.string.ERROR) + ": " + message);
	}

	/**
	 * Shows an alert message.
	 *
	 * @param message
	 *            The alert message to be shown.
	 */
	static void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(_activity);
		bld.setMessage(message);
		bld.setNeutralButton(
				ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Nothing in this class assigns this, so purchase requests carry a null payload.
	 */
	private static String mPayloadContents = null;

	/**
	 * The readiness check comes before the null-item check. A false return means the request could
	 * not be sent, which shows the billing-not-supported dialog. The purchase result itself
	 * arrives later in onPurchaseStateChange.
	 */
	protected static void purchase(String strPurchaseItem) {
		if (!_bReadyInappBilling) {
			alert(ZalvivoUtil.getLocalizedString(R.string.ERROR)
					+ ": In-App purchase!!!");
			return;
		}
		if (strPurchaseItem == null)
			return;

		if (!mBillingService.requestPurchase(strPurchaseItem, mPayloadContents)) {
			createDialog(
					R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		}

	}

	/**
	 * Receives BillingService results on the handler created in setup.
	 */
	public static class DocomoPurchaseObserver extends PurchaseObserver {
		public DocomoPurchaseObserver(Handler handler) {
			super(_activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {

				createDialog(
						R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// When a payload is present, it is logged on a new tab-indented line after the state.
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t"
						+ developerPayload);
			}

			// Only PURCHASED grants anything, matched by exact product ID. The content pack posts
			// "PackPurchased". The coin IDs add the matching amount to the active profile, for
			// example coins5000 adds 5000. shells10 adds 3000 coins. Any other ID is ignored.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {

				Log.d(TAG, "Purchase successful.");
				String purchaseItem = itemId;
				if (purchaseItem != null) {
					if (purchaseItem.equals("com.zalvivo.purchase.contentpack")) {
						SmartToyObservationCenter.getInstance().notifyObservers(
								"PackPurchased", null);
					} else if (purchaseItem
							.equals("com.zalvivo.purchase.coins1000")) {
						SmartToyProfiles.modifyCoinsOfActiveProfile(1000);
					} else if (purchaseItem
							.equals("com.zalvivo.purchase.coins5000")) {
						SmartToyProfiles.modifyCoinsOfActiveProfile(5000);
					} else if (purchaseItem
							.equals("com.zalvivo.purchase.coins25000")) {
						SmartToyProfiles.modifyCoinsOfActiveProfile(25000);
					} else if (purchaseItem
							.equals("com.zalvivo.purchase.shells10")) {
						SmartToyProfiles.modifyCoinsOfActiveProfile(3000);
					}
				}
			}
		}

		/**
		 * Only logs the response; nothing is granted or retried here.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				logProductActivity(request.mProductId, "request purchase returned "
						+ responseCode);
			}
		}

		/**
		 * Does nothing for any response code.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

			}
		}
	}

	public static String getContentPackTier3Price() {
		String sku = "com.zalvivo.purchase.contentpack";
		String priceOfSKU = InAppBillingManager.getInstance()
				.productPriceForProductID(sku);
		// InAppBillingManager returns null when it has no price for the SKU, so a fixed string is
		// shown instead.
		if (priceOfSKU == null)
			priceOfSKU = "$2.99";
		return priceOfSKU;
	}

	public static String getContentPacksSubscriptionPrice() {
		String sku = "com.zalvivo.purchase.unlockall";
		String priceOfSKU = InAppBillingManager.getInstance()
				.productPriceForProductID(sku);
		if (priceOfSKU == null)
			priceOfSKU = "$5.99";
		return priceOfSKU;
	}

	/**
	 * The tier price getters return fixed strings and never query the store.
	 */
	public static String getCoinsTier1Price() {
		return "$0.99";
	}

	public static String getCoinsTier3Price() {
		return "$2.99";
	}

	public static String getCoinsTier10Price() {
		return "$9.99";
	}

	public static String getShellsTier3Price() {
		return "$2.99";
	}

	public static void buyContentPack() {
		String sku = "com.zalvivo.purchase.contentpack";
		purchase(sku);
	}

	public static void buyCoinsTier1() {
		//Tier ID is com.zalvivo.purchase.coins1000
		purchase("com.zalvivo.purchase.coins1000");
	}

	public static void buyCoinsTier3() {
		//Tier ID is com.zalvivo.purchase.coins5000
		purchase("com.zalvivo.purchase.coins5000");
	}

	public static void buyCoinsTier10() {
		//Tier ID is com.zalvivo.purchase.coins25000
		purchase("com.zalvivo.purchase.coins25000");
	}

	public static void buyShellTier3() {
		//Tier ID is com.zalvivo.purchase.shells10
		purchase("com.zalvivo.purchase.shells10");
	}
	/**
	 * Keeps a per-user list of pack IDs with payments in progress in user defaults, under a key
	 * such as "PaymentsInProgress-42" for user ID 42. A pack already in the list only gets an
	 * alert. With the newer API, the flow starts with packID as its payload, and nothing is
	 * recorded here. With the older path, the pack is recorded and buyContentPack runs, which uses
	 * the fixed content-pack SKU instead of sku. When shouldUseInApp is false, the pack is only
	 * recorded.
	 */
	public static void buyPackWithPackID(String packID, boolean shouldUseInApp, String sku){
		String paymentKey = String.format("PaymentsInProgress-%s", SmartToyAccounts.getUserID());
		// The Gson type token lets the stored value be read and written as an ArrayList of
		// strings.
		Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
		ArrayList<String> paymentsInProgress = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(paymentKey, stringListType);

		if(paymentsInProgress == null)
			paymentsInProgress = new ArrayList<String>();
		if(!paymentsInProgress.contains(packID)){
			if(shouldUseInApp){
				if(InAppBillingManager.getInstance().isNewApiSupported()){
					InAppBillingManager.getInstance().launchPurchaseFlow(sku, packID);
				}
				else{
					paymentsInProgress.add(packID);
					SmartToyUserDefaults.setObjectValue(paymentKey, paymentsInProgress, stringListType);
					// The list is written out before the purchase starts, so a repeat call sees
					// this pack as in progress.
					SmartToyUserDefaults.synchronize();
					buyContentPack();
				}
			}
			else{
				paymentsInProgress.add(packID);
				SmartToyUserDefaults.setObjectValue(paymentKey, paymentsInProgress, stringListType);
				SmartToyUserDefaults.synchronize();

			}				

		}
		else{
			ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.pack_purchase), ZalvivoUtil.getLocalizedString(R.string.pack_purchase_msg), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		}


	}

	/**
	 * Only the newer API is used, with no payload. Without it the user gets an alert, and there is
	 * no fallback to BillingService.
	 */
	public static void buyCreditsWithSku(String sku){
		if(InAppBillingManager.getInstance().isNewApiSupported()){
			InAppBillingManager.getInstance().launchPurchaseFlow(sku, null);
		}
		else{
			ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.inapp_purchase), ZalvivoUtil.getLocalizedString(R.string.inapp_unsupported_msg), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
		}
	}

	public static String getPriceOfSKU(String sku) {
		String priceOfSKU = InAppBillingManager.getInstance()
				.productPriceForProductID(sku);
		if (priceOfSKU == null){
			// Fallback prices for the known tier SKUs; any other SKU falls back to "$2.99".
			if (sku.equals("com.zalvivo.purchase.tier13"))
				priceOfSKU = "$12.99";
			else if (sku.equals("com.zalvivo.purchase.tier22"))
				priceOfSKU = "$21.99";
			else if (sku.equals("com.zalvivo.purchase.tier40"))
				priceOfSKU = "$39.99";
			else
				priceOfSKU = "$2.99";
		}

		return priceOfSKU;
	}

}
