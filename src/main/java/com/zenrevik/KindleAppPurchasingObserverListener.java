/*
 * Callbacks for the Amazon store's answers, grouped by request: user id, item data, purchases and
 * purchase updates. KindleAppPurchasingObserver calls the user-id and item-data groups only while
 * a listener is set; a partial item-data success reaches it as two calls, unavailable SKUs first.
 */
package com.zenrevik;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * What KindleAppPurchasingObserver tells the app about the Amazon store's answers.
 */
public interface KindleAppPurchasingObserverListener {
	/**
	 * userChanged is true when the id differs from the one stored last, including the first id
	 * ever stored.
	 */
	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	void onGetUserIdResponseFailed(String requestId);

	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	void onItemDataResponseSuccessful(Map<String, Item> itemData);

	void onItemDataResponseFailed(String requestId);

	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	void onPurchaseResponseInvalidSKU(String userId, String sku);

	void onPurchaseResponseFailed(String requestId, String sku);

	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	void onPurchaseUpdatesResponseFailed(String requestId);
}
