package it.ralletix.sbk16.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product, read from the purchase JSON that the billing service signed.
 */
public class Purchase {
	private String mSku;
	String         mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku   = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
