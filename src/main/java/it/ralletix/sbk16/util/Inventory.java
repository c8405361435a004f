package it.ralletix.sbk16.util;

import java.util.HashMap;

/**
 * What a query of the billing service found: details of products and verified purchases, by SKU.
 */
public class Inventory {
	HashMap <String, SkuDetails> mSkuMap      = new HashMap <String, SkuDetails>();
	HashMap <String, Purchase>   mPurchaseMap = new HashMap <String, Purchase>();

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
