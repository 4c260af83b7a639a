package com.nookinapp;

import android.app.Activity;
import android.content.Intent;

import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.ZalvivoUtil;

/**
 * In-app purchases of Nook builds. No Nook store SDK is part of this build, so nothing can be
 * bought here: every purchase attempt ends like a failed store purchase and no transaction is
 * ever pending.
 */
public class ZalvivoNookInAppPurchaseManager {
	private static ZalvivoNookInAppPurchaseManager sharedInstance = null;

	public static ZalvivoNookInAppPurchaseManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new ZalvivoNookInAppPurchaseManager();
		}
		return sharedInstance;
	}

	public static void setup(Activity activity) {
		getSharedInstance();
	}

	public static void release() {
		sharedInstance = null;
	}

	public String getPriceOfSKU(String sku) {
		return ZalvivoUtil.getLocalizedString(R.string.buy2);
	}

	public void buyCreditsWithSku(String sku) {
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.pack_purchase), ZalvivoUtil.getLocalizedString(R.string.purchase_retry), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
	}

	public boolean isRequestCodeOfPendingTransaction(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
