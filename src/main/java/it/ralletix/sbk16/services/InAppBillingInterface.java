/*
 * Connects the game's native code to the IabHelper billing helper. Native code registers store
 * keys with addItem, then asks for store details, starts a purchase or checks what is already
 * owned, and each outcome comes back through the static native methods. The registered keys and
 * their consumable flags live in mItemMap. Both inventory listeners walk that map and clear it
 * after a successful query, so keys must be added again before the next query. The three public
 * requests run on the Launcher's UI thread, and HandleActivityResult passes activity results on to
 * the helper.
 */
package it.ralletix.sbk16.services;

import android.content.Intent;
import android.util.Log;

import it.ralletix.sbk16.Launcher;
import it.ralletix.sbk16.util.IabHelper;
import it.ralletix.sbk16.util.IabResult;
import it.ralletix.sbk16.util.Inventory;
import it.ralletix.sbk16.util.Purchase;
import it.ralletix.sbk16.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bridge between the native game code and the In-app Billing helper.
 */
public class InAppBillingInterface {

	// Activity that calls the In-app Billing
	private Launcher           mGame                       = null;
	// Api helper for In-app Billing 
	private IabHelper          mHelper                     = null;
	// Item to get
	private HashMap <String, Boolean> mItemMap             = null;
	
	private String                    mSecureRandomString  = null;
	
	// Callback for when a purchase is finished
	class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		/**
		 * Kept per listener so the native callbacks receive the key that was requested.
		 */
		public String  mItemStoreKey;
		public boolean mIsConsumable;

		public OnIabPurchaseFinishedListener(String itemStoreKey, boolean isConsumable) {
			mItemStoreKey = itemStoreKey;
			mIsConsumable    = isConsumable;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// destroyService nulls the helper, so a late callback stops here instead of calling
			// consumeAsync on null.
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				int response = result.getResponse();
				// 7: item already owned
				if (response == 7) {
					// An already-owned item gets the same handling as a success: consumable items
					// are consumed, and notifyPurchase fires only when consumption succeeds.
					if (mIsConsumable) {
						consumePurchase(purchase);
					} else {
						InAppBillingInterface.nonConsumableItemPurchaseChecked(mItemStoreKey);
						InAppBillingInterface.notifyPurchase(mItemStoreKey);
					}
				// -1005: purchase cancelled by the user
				} else if (response == -1005) {
					purchaseCancelled(mItemStoreKey);
				} else {
					// handle error
					notifyError(mItemStoreKey, result.getMessage());
				}
				return;
			}
			// For consumables, notifyPurchase is deferred to mConsumeFinishedListener rather than
			// sent here.
			if (mIsConsumable) {
				consumePurchase(purchase);
			} else {
				InAppBillingInterface.nonConsumableItemPurchaseChecked(mItemStoreKey);
				InAppBillingInterface.notifyPurchase(mItemStoreKey);
			}
		}
	}

	// Callback for when a consume is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Notification uses the purchase's own SKU, because this shared listener has no store key
		// of its own.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) {
				// handle error
				Log.e("RalleTix", "Error while consuming: " + result);
			} else {
				InAppBillingInterface.notifyPurchase(purchase.getSku());
			}
		}
	};

	// Callback for when item detail query is finished
	class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				// handle error here
				Log.e("RalleTix", "Failed to query inventory: " + result);
			} else {
                // Only registered keys that the store returned details for reach setInfo; the rest
                // are skipped without any notification.
                for (String store_key : mItemMap.keySet()) {
		            if (inventory.hasDetails(store_key)) {
		            	SkuDetails skuDetails = inventory.getSkuDetails(store_key);
		                // The price arrives as a micros string, so 0.99 would be reported as
		                // 990000.
		                String price_amount = skuDetails.getPriceAmountMicros();
		                String price_currency = skuDetails.getPriceCurrencyCode();
		                String title = skuDetails.getTitle();
		                String description = skuDetails.getDescription();
		                setInfo(store_key, title, description, price_currency, price_amount);
		            }
                }
				// Clearing only on success keeps the keys after a failed query, so the query can
				// be retried without calling addItem again.
				mItemMap.clear();
			}
		}
	}

	// Callback for when a purchase is queried
	class QueryPurchaseFinishedListener implements IabHelper.QueryInventoryFinishedListener {

		// Flag to settle if always notify purchase
		private boolean mNotifyPurchase;
		
		/**
		 * When the flag is false, owned non-consumables are only marked as checked and are not
		 * announced through notifyPurchase.
		 */
		public QueryPurchaseFinishedListener(boolean notifyPurchase) {
			mNotifyPurchase = notifyPurchase;
		}

		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Log.e("RalleTix", "Failed to query inventory: " + result);
			} else {
				for (String store_key : mItemMap.keySet()) {
		            Purchase purchase = inventory.getPurchase(store_key);
		            if (purchase != null) {
		                // The map value is the consumable flag from addItem: true consumes the
		                // item, which notifies later, and false marks it as checked.
		                if (mItemMap.get(store_key)) {
		                	consumePurchase(purchase);
		                } else {
		                	nonConsumableItemPurchaseChecked(store_key);
		                	if (mNotifyPurchase) {
		                		notifyPurchase(store_key);
		                	}
		                }
		            }
                }
	            
				mItemMap.clear();
			}
		}
	}
	
	// Request code for the purchase flow
	static final int RC_REQUEST                 = 5891245;
	
	public InAppBillingInterface(Launcher gameActivity) {
		// Set attributes
		mGame       = gameActivity;
		// Maps each store key to whether it is consumable; the listeners read it on the UI thread.
		mItemMap = new HashMap <String, Boolean> ();
		
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(gameActivity, base64EncodedPublicKey);
	
		// enable debug logging (for a production application, you should set this to false).
		if (Launcher.nativeCppTargetIsDistribution()) {
			mHelper.enableDebugLogging(false);
		} else {
			mHelper.enableDebugLogging(true);
		}
	
		// Start the setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(
			new IabHelper.OnIabSetupFinishedListener() {
				// A setup failure is only logged, and mHelper stays non-null, so later requests
				// still reach the helper.
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure()) {
						Log.e("RalleTix", "Problem setting up In-app Billing: " + result);
					}
				}
			}
		);
	}

	/**
	 * Nulling the helper makes later requests and the inventory listeners return early, and a
	 * second call does nothing.
	 */
	public void destroyService() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	/**
	 * Adding a key a second time replaces its consumable flag instead of duplicating the key.
	 */
	public void addItem(String itemStoreKey, boolean isConsumable) {
		mItemMap.put(itemStoreKey, isConsumable);
	}
	
	public void getItemsInfo() {
		if (mHelper == null) {
			return;
		}
		mGame.runOnUiThread(new Runnable() {
			public void run() {
				try {
					ArrayList <String> itemList = new ArrayList <String>();
					// Copies the registered keys into the list form that queryInventoryAsync
					// takes.
					for (String item : mItemMap.keySet()) {
						itemList.add(item);
					}
	            	// True asks for item details for the listed keys, which
	            	// QueryInventoryFinishedListener then passes to setInfo.
	            	mHelper.queryInventoryAsync(true, itemList, new QueryInventoryFinishedListener());
				} catch (Exception e) {
					Log.e("RalleTix", "queryInventoryAsync error: "+ e.getMessage());
					return;
				}
			}
		});
	}
	
	/**
	 * The consumable flag given here decides how the result is handled, independent of the flag
	 * stored by addItem.
	 */
	public void purchaseItem(String itemStoreKey, boolean isConsumable) {
		if (mHelper == null) {
			return;
		}
		mGame.runOnUiThread(new Runnable() {
			public void run() {
				String secureRandomString = "";
				try {
					// launch the purchase UI flow.
					mHelper.launchPurchaseFlow( mGame, 
					                            itemStoreKey,
					                            RC_REQUEST,
					                            new OnIabPurchaseFinishedListener(itemStoreKey, isConsumable),
					                            secureRandomString
					                           );
				} catch (Exception e) {
					Log.e("RalleTix", "launchPurchaseFlow error: "+ e.getMessage());
					return;
				}
			}
		});
	}
	
	public void checkItemsPurchased(final boolean notifyPurchase) {
		if (mHelper == null) {
			return;
		}
		mGame.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// False with a null list queries owned purchases only; the listener then
					// filters them against mItemMap.
					mHelper.queryInventoryAsync(false, null, new QueryPurchaseFinishedListener(notifyPurchase));
				} catch (Exception e) {
					Log.e("RalleTix", "queryInventoryAsync error: "+ e.getMessage());
					return;
				}
			}
		});
	}

	/**
	 * Returns the helper's answer for whether it handled this result, and false once the service
	 * has been destroyed.
	 */
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
	}
	
	/**
	 * Called from the listeners, so a consume error here is only logged and native code gets no
	 * error callback.
	 */
	private void consumePurchase(Purchase owned_item) {
		try {
			mHelper.consumeAsync(owned_item, mConsumeFinishedListener);
		} catch (Exception e) {
			Log.e("RalleTix", "consumeAsync error: "+ e.getMessage());
			return;
		}
	}

	// Native methods
	public static native void notifyPurchase(String item);
	/**
	 * Carries the helper's failure message for every error other than already owned or cancelled.
	 */
	public static native void notifyError(String item, String errorMessage);
	public static native void purchaseCancelled(String item);
	public static native void nonConsumableItemPurchaseChecked(String item);
	/**
	 * The currency comes before the price here, the reverse of the order in which the details
	 * listener reads them.
	 */
	public static native void setInfo(String item, String title, String description, String currency, String price);
}
