package com.albeVia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What an inventory query found: the owned (not yet consumed) purchases and the product details.
 */
public class Inventory {
	private final HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** Null when the query brought no details for this product. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** Null when the product is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
