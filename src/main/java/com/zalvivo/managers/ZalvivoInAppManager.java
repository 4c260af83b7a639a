/*
 * Chooses one store during setup from build checks: Kindle first, then Nook, otherwise Google.
 * Later calls for price lookup, credit purchases, activity results, resume and release go to that
 * store's manager. setup must run before any other method, because _inAppType starts null and a
 * switch on a null enum throws. For Google, setup only records the type and does not call the
 * Google manager's own setup.
 */
package com.zalvivo.managers;

import android.app.Activity;
import android.content.Intent;

import com.albeVia.InAppBillingManager;
import com.zenrevik.ZalvivoZenreVikPurchaseManager;
import com.nookinapp.ZalvivoNookInAppPurchaseManager;
import com.zalvivo.utils.ZalvivoUtil;

public class ZalvivoInAppManager {
	public enum kInAppType {
		kInAppTypeGoogle, kInAppTypeKindle, kInAppTypeNook
	};

	private static Activity _activity;
	private static kInAppType _inAppType;
	public static int INAPP_RETRY_TIME = 5000;

	public static void setup(Activity activity) {
		_activity = activity;
		if (ZalvivoUtil.isKindleBuild(_activity)) {
			_inAppType = kInAppType.kInAppTypeKindle;
			ZalvivoZenreVikPurchaseManager.setup(_activity);
		}
		else if (ZalvivoUtil.isNookBuild(_activity)) {
			_inAppType = kInAppType.kInAppTypeNook;
			ZalvivoNookInAppPurchaseManager.setup(_activity);
		}
		else {
			_inAppType = kInAppType.kInAppTypeGoogle;
		}
	}

	/**
	 * Only the Kindle manager needs to hear about resume.
	 */
	public static void onResume() {
		switch (_inAppType) {
		case kInAppTypeKindle:
			ZalvivoZenreVikPurchaseManager.getSharedInstance().onResume();
			break;
		default:
			break;
		}
	}

	public static kInAppType getInAppType() {
		return _inAppType;
	}

	/**
	 * Only the Google store is asked; the other stores always report true.
	 */
	public static boolean validProductsAvailable() {
		boolean result = true;
		switch (_inAppType) {
		case kInAppTypeGoogle:
			result = ZalvivoGoogleInAppPurchaseManager.validProductsAvailable();
			break;
		default:
			break;
		}
		return result;
	}

	public static String getPriceOfSKU(String sku) {
		String price = "";
		switch (_inAppType) {
		case kInAppTypeKindle:
			price = ZalvivoZenreVikPurchaseManager.getSharedInstance().getPriceOfSKU(sku);
			break;
		case kInAppTypeGoogle:
			price = ZalvivoGoogleInAppPurchaseManager.getPriceOfSKU(sku);
			break;
		case kInAppTypeNook:
			price = ZalvivoNookInAppPurchaseManager.getSharedInstance().getPriceOfSKU(sku);
		}
		return price;
	}

	public static void buyCreditsWithSku(String sku) {
		switch (_inAppType) {
		case kInAppTypeKindle:
			ZalvivoZenreVikPurchaseManager.getSharedInstance().buyCreditsWithSku(sku);
			break;
		case kInAppTypeGoogle:
			ZalvivoGoogleInAppPurchaseManager.buyCreditsWithSku(sku);
			break;
		case kInAppTypeNook:
			ZalvivoNookInAppPurchaseManager.getSharedInstance().buyCreditsWithSku(sku);
			break;
		}
	}

	public static void processAllInApps() {
		switch (_inAppType) {
		default:
			break;
		}
	}

	/**
	 * For Google, the result is true only when the request code belongs to a pending transaction
	 * and handleActivityResult returns false. If that call handles the result, this returns false.
	 * Nook makes its own decision, and Kindle always gets false.
	 */
	public static boolean isRequestCodeOfPendingTransaction(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		switch (_inAppType) {
		case kInAppTypeGoogle:
			if (InAppBillingManager.getInstance().isRequestCodeOfPendingTransaction(requestCode)) {
				if (!InAppBillingManager.getInstance().handleActivityResult(requestCode, resultCode, data))
					result = true;
			}
			break;
		case kInAppTypeNook:
			result = ZalvivoNookInAppPurchaseManager.getSharedInstance().isRequestCodeOfPendingTransaction(requestCode, resultCode, data);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns the current System.nanoTime value as a decimal string.
	 */
	public static String uniqueToken() {
		return "" + System.nanoTime();
	}

	/**
	 * Releases only the manager of the store chosen in setup.
	 */
	public static void release() {
		switch (_inAppType) {
		case kInAppTypeKindle:
			ZalvivoZenreVikPurchaseManager.release();
			break;
		case kInAppTypeGoogle:
			ZalvivoGoogleInAppPurchaseManager.release();
			break;
		case kInAppTypeNook:
			ZalvivoNookInAppPurchaseManager.release();
			break;
		}
	}

}
