package de.bridarix.ddrbilderquiz;

/**
 * A coin product of the shop: its store SKU, its title and how many coins it brings.
 */
public class CoinObject {

	private String sku;
	private String title;
	private String coins;

	public CoinObject(String sku, String title, String coins) {
		this.sku = sku;
		this.title = title;
		this.coins = coins;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public int getCoinsAsInt() {
		return Integer.parseInt(coins);
	}
}
