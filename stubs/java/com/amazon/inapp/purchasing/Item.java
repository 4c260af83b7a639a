/*
 * Stand-in for Item of Amazon In-App Purchasing (v1): the store's data for one SKU.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String price;

	public Item(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
