/*
 * Stand-in for a store product's details. No store can be asked here, so it knows the product's
 * type and nothing of its price or description.
 */
package com.android.vending.billing;

public class SkuDetails {

	private String type;

	public SkuDetails(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return "";
	}

	public String getDescription() {
		return "";
	}
}
