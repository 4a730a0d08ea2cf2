// Stand-in for the in-app billing helper library's Inventory (no Google Play billing here).
// The purchases owned and not yet consumed, by sku.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
