/*
 * Stand-in for a store purchase: the product it bought.
 */
package com.android.vending.billing;

public class Purchase {

	private String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
