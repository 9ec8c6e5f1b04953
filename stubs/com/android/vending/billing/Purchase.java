package com.android.vending.billing;

/**
 * Stand-in for a store purchase: the product it bought.
 */
public class Purchase {

	private String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
