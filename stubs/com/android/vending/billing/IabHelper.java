/*
 * Stand-in for the in-app billing service, which cannot be had here. Setup succeeds; an inventory
 * holds the purchases that are owned and, when asked, each requested product's details (type
 * inapp); a purchase flow answers unpaid; consuming a purchase removes it; dispose ends the helper.
 * Only tests put a purchase into OWNED.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/** The purchases owned and not yet consumed, shared by every helper as the store is. */
	public static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();

	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		Inventory inventory = new Inventory();
		inventory.purchases.putAll(OWNED);
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inventory.details.put(sku, new SkuDetails(ITEM_TYPE_INAPP));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** No payment can be made here: the flow always answers unpaid. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment for " + sku + "."), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		if (OWNED.remove(purchase.getSku()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + "."));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not owned: " + purchase.getSku() + "."));
		}
	}

	/** The purchase flow answers at once, so no activity result is ever pending here. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}
}
