/*
 * Stand-in for the store's inventory: the purchases owned and the details of products asked for.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
