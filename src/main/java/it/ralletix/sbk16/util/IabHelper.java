/*
 * Talks to the Play Store's billing service for in-app products. startSetup binds to the service
 * and keeps it only if it reports version 3 support. Each later operation goes through checkSetup,
 * which throws IllegalStateException while no service is kept. Queries and consumes each run on a
 * new thread and post their listener call through a main-looper Handler. A purchase takes two
 * steps: launchPurchaseFlow stores the request code and listener, and the activity must forward
 * its result to handleActivityResult, which clears them and reports. Every purchase that is read,
 * from a query or from a buy result, passes through verifiedPurchase first.
 */
package it.ralletix.sbk16.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's In-app Billing service (API version 3) for in-app products. Service calls of
 * queries and consumes run on a background thread; every listener is called on the main thread. Purchases
 * whose signature does not verify with the given public key are not reported.
 */
public class IabHelper {
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK                  = 0;
	/**
	 * Besides being a possible service reply, startSetup reports this code itself when no package
	 * answers the bind intent, and then binds nothing.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * On this reply to getBuyIntent, launchPurchaseFlow reads the owned purchases, so the listener
	 * gets the existing purchase and can consume it.
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = 7;
	// Helper error codes
	public static final int IABHELPER_REMOTE_EXCEPTION       = -1001;
	/**
	 * Returned by handleActivityResult when the data of a successful buy result fails
	 * verifiedPurchase.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED    = -1003;
	/**
	 * Also used when getBuyIntent or the owned-purchase query throws RemoteException.
	 */
	public static final int IABHELPER_SEND_INTENT_FAILED     = -1004;
	/**
	 * Reported for RESULT_CANCELED, whatever response code the data holds.
	 */
	public static final int IABHELPER_USER_CANCELLED         = -1005;
	/**
	 * Used when the result intent is null, or when the activity result is not OK while the data's
	 * response code says OK.
	 */
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Passed as the API version to every service call.
	 */
	static final int    API_VERSION     = 3;
	/**
	 * Every call here uses this item type, so purchases, queries and consumes only ever see in-app
	 * products.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * The inventory is passed on failure too; it may already hold verified purchases when the
	 * details request fails afterwards.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * purchase is null except on success, or on an already-owned reply, where it is the verified
	 * owned purchase of that SKU if there is one.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Unlike in the other listeners, the purchase comes before the result.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The application context is kept, so binding and unbinding use the same context whatever
	 * activity built the helper.
	 */
	private Context                       mContext;
	/**
	 * Base64 of an X.509-encoded RSA public key. It is decoded again on each verification, so a
	 * key that fails to decode makes every purchase fail verification instead of failing in the
	 * constructor.
	 */
	private String                        mPublicKey;
	private boolean                       mDebug            = false;
	/**
	 * Worker threads post listener calls through this, so the listeners of queryInventoryAsync and
	 * consumeAsync run on the main thread.
	 */
	private Handler                       mHandler          = new Handler(Looper.getMainLooper());
	private ServiceConnection             mConnection       = null;
	/**
	 * Set only when isBillingSupported answers OK, and cleared on disconnect and by dispose;
	 * checkSetup tests it.
	 */
	private IInAppBillingService          mService          = null;
	// Purchase waiting for the result of the buy intent
	private int                           mRequestCode;
	/**
	 * Non-null only while a buy intent is out; handleActivityResult treats it as the sign that a
	 * purchase is waiting.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext   = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	/**
	 * Gates logDebug only; the warning for a failed signature is written either way.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	/**
	 * When no service matches, the listener is called at once on the calling thread; otherwise it
	 * is called later from onServiceConnected. Other operations must wait for a successful result
	 * here.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The package restricts the bind to the Play Store app.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Code 0 keeps the service. Any other code, e.g. 3, goes to the listener and
					// leaves mService null, so later operations throw.
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A failing remote call is reported as a failed setup rather than thrown.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = service;
				}
				logDebug("Billing v3 support: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later operations throw in checkSetup until onServiceConnected sets the service
				// again.
				mService = null;
			}
		};
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * After this, every operation throws IllegalStateException, and a late buy result is not
	 * handled because the listener is gone. Calling it twice unbinds only once, since mConnection
	 * is cleared.
	 */
	public void dispose() {
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mConnection       = null;
		mService          = null;
		mPurchaseListener = null;
	}

	/**
	 * checkSetup runs on the calling thread, so a helper that isn't set up throws here rather than
	 * on the worker. moreSkus is read only when querySkuDetails is true, and then it must not be
	 * null, because ArrayList's copy constructor would throw on the worker thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetup();
		new Thread(() -> {
			// A fresh inventory for each query, so nothing carries over from an earlier call.
			Inventory inventory = new Inventory();
			IabResult result    = queryInventory(inventory, querySkuDetails, moreSkus);
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	/**
	 * getBuyIntent runs on the calling thread. On a non-OK reply the listener is called right
	 * away. With code 7 it gets the verified owned purchase of sku, or null if none verified; any
	 * other code gives a null purchase. On OK, the outcome comes back only through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetup();
		try {
			Bundle buy   = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Unable to buy " + sku + ": " + response);
				// an owned item comes with its purchase, so that it can be consumed
				Inventory owned = new Inventory();
				if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					// A RemoteException here lands in the catch below and is reported as a send
					// failure.
					queryPurchases(owned);
				}
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), owned.getPurchase(sku));
				return;
			}
			// Stored before the intent is started, so handleActivityResult can match the result;
			// the catch below clears the listener again.
			mRequestCode      = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Uses an empty fill-in intent and zero flags. The result goes to the activity's
			// onActivityResult, which must pass it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Returns false, leaving the result to the caller, when the code is not the stored one or no
	 * purchase is waiting. The listener is cleared before it is called, so it may start another
	 * purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// A result without RESPONSE_CODE counts as OK, while null data counts as unknown.
		int response = data == null ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed.");
		} else {
			// data is non-null here, because null data sets response to -1006 above.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
			                          : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
		}
		logDebug("Purchase result: " + result);
		// Called on the thread that called handleActivityResult, not posted.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * purchase must be non-null; its token is read on the calling thread before the worker starts.
	 * The listener gets the same purchase object back along with the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetup();
		final String token = purchase.mToken;
		new Thread(() -> {
			IabResult result;
			try {
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
				result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
			}
			// The lambda needs an effectively final variable, and result is assigned in two
			// branches.
			IabResult consumed = result;
			mHandler.post(() -> listener.onConsumeFinished(purchase, consumed));
		}).start();
	}

	private void checkSetup() {
		if (mService == null) {
			throw new IllegalStateException("Billing service unavailable.");
		}
	}

	/**
	 * Runs on the worker thread. Details are requested only when the purchase query answered OK,
	 * and the code returned is the last one obtained. A details JSON that fails to parse ends the
	 * query as -1001, keeping what was already added; purchase JSON errors never reach this catch,
	 * as verifiedPurchase absorbs them.
	 */
	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus) {
		try {
			int response = queryPurchases(inventory);
			if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
				Bundle query = new Bundle();
				// Copied into an ArrayList because Bundle.putStringArrayList takes one.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				response = details.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails skuDetails = new SkuDetails(json);
						// Keyed by productId, so a repeated id keeps the last details.
						inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
					}
				}
			}
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
		} catch (RemoteException | JSONException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
		}
	}

	// Reads the owned products into the inventory, leaving out those whose signature fails
	private int queryPurchases(Inventory inventory) throws RemoteException {
		// Runs on whichever thread calls it: the query worker, or the caller of
		// launchPurchaseFlow.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			ArrayList<String> data       = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index. A purchase that fails verification is dropped,
			// and a repeated SKU keeps the last verified purchase.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
				if (purchase != null) {
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
		}
		return response;
	}

	// The purchase, or null when its SHA1withRSA signature does not verify with the public key
	private Purchase verifiedPurchase(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// A key or signature that is not valid Base64 throws IllegalArgumentException, which
			// is caught below, so the purchase is dropped.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(json.getBytes());
			// A correctly signed purchase still returns null when its JSON lacks productId or
			// purchaseToken, since Purchase's constructor then throws JSONException.
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(json);
			}
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
		}
		// Written whatever mDebug is, with the whole purchase JSON.
		Log.w("IabHelper", "Purchase signature verification FAILED: " + json);
		return null;
	}

	private void logDebug(String msg) {
		if (mDebug) {
			Log.d("IabHelper", msg);
		}
	}
}
