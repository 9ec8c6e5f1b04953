package com.android.vending.billing;

/**
 * The app's own light copy of a store product's details, as the coin shop lists them.
 */
public class SkuDetailsLight {

	private String sku;
	private String type;
	private String price;
	private String title;
	private String description;

	public SkuDetailsLight(String sku, String type, String price, String title, String description) {
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
