// Stand-in for the Play Store's In-app Billing service (API version 3), the host program's side of the
// billing bind intent. It answers unpaid: nothing is owned unless a test's own call (setOwned) says so,
// and the buy intent it gives ends "canceled" (no store screen answers it, so the host delivers
// RESULT_CANCELED). Product details come from the list its caller fills with addProduct.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StandInBillingService extends Service {
	// SKU -> product details JSON
	private static final LinkedHashMap<String, String>   sProducts = new LinkedHashMap<String, String>();
	// SKU -> {purchase JSON, signature, purchase token}
	private static final ConcurrentHashMap<String, String[]> sOwned    = new ConcurrentHashMap<String, String[]>();

	public static void addProduct(String sku, String title, String description, String currency, long priceMicros) throws JSONException {
		sProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title).put("description", description)
			.put("price_currency_code", currency).put("price_amount_micros", priceMicros).toString());
	}

	// Makes the purchase that the JSON describes owned, with the given signature
	public static void setOwned(String purchaseJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		sOwned.put(purchase.getString("productId"), new String[] { purchaseJson, signature, purchase.getString("purchaseToken") });
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (sProducts.containsKey(sku)) {
					details.add(sProducts.get(sku));
				}
			}
			Bundle bundle = response(0);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (sOwned.containsKey(sku)) {
				return response(7);
			}
			Bundle bundle = response(0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0,
				new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (String sku : sOwned.keySet()) {
				skus.add(sku);
				data.add(sOwned.get(sku)[0]);
				signatures.add(sOwned.get(sku)[1]);
			}
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (String sku : sOwned.keySet()) {
				if (sOwned.get(sku)[2].equals(purchaseToken)) {
					sOwned.remove(sku);
					return 0;
				}
			}
			return 8;
		}
	};

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
