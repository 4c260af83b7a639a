package com.albeVia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one product, read from its JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	/** The formatted price in the user's currency, e.g. "$2.99". */
	public String getPrice() { return mPrice; }
}
