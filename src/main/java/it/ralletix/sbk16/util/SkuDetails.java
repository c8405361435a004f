/*
 * Parses one product's details JSON into a read-only record, which IabHelper creates while
 * refreshing an inventory and files under mSku.
 */
package it.ralletix.sbk16.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an in-app product, read from the JSON that the billing service gives for it.
 */
public class SkuDetails {
	/**
	 * Package-private because IabHelper keys the inventory by it. productId is the only required
	 * field: getString throws JSONException when it is missing, while optString gives "" for the
	 * other fields.
	 */
	String         mSku;
	private String mTitle;
	private String mDescription;
	private String mPriceCurrencyCode;
	/**
	 * Kept as unparsed text, e.g. "990000" for 0.99 in the currency's units.
	 */
	private String mPriceAmountMicros;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku               = o.getString("productId");
		mTitle             = o.optString("title");
		mDescription       = o.optString("description");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mPriceAmountMicros = o.optString("price_amount_micros");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}
}
