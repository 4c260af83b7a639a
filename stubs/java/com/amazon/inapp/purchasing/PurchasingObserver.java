/*
 * Stand-in for the observer interface of Amazon In-App Purchasing (v1), the SDK of the Amazon
 * Appstore. Only the responses the app's observer handles.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(GetUserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
