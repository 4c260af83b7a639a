package com.docomo.billing;

/**
 * Names and codes of the Market in-app billing service (version 2 protocol).
 */
public class Consts {
	/** Response codes of the billing service, in the order of their numeric values. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** The code for a numeric value; an unknown value is RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/** States of a purchase, as the service reports them. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET_PACKAGE = "com.android.vending";
	static final String MARKET_BILLING_INTERFACE = "com.android.vending.billing.IMarketBillingService";

	// Keys of the request and response bundles
	static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
