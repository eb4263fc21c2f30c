/*
 * Stand-in for the in-app billing helper (IabHelper and its result, inventory, purchase and SKU
 * classes), which talks to the app store; the store is absent. Set-up succeeds, the inventory owns
 * nothing and a purchase flow ends unpaid. Only a test's own call (setStoreItemForTest) makes the
 * store offer or own an item.
 */
package com.elbedor.android.lib.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Map<String, String> prices = new HashMap<>();
    private static final Map<String, Boolean> owned = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The key is ignored here; the real helper keeps it to check each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the store offers sku at this price, and the user owns it if owned is set.
     */
    public static synchronized void setStoreItemForTest(String sku, String price, boolean isOwned) {
        prices.put(sku, price);
        owned.put(sku, isOwned);
    }

    /**
     * For tests only: back to the absent store.
     */
    public static synchronized void resetStoreForTest() {
        prices.clear();
        owned.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Reports success at once without binding; the real helper binds to the store's billing
        // service and can report it unavailable.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : skus) {
                if (querySkuDetails && prices.containsKey(sku)) {
                    inventory.skuDetails.put(sku, new SkuDetails(sku, prices.get(sku)));
                }
                if (Boolean.TRUE.equals(owned.get(sku))) {
                    inventory.purchases.put(sku, new Purchase(sku, ""));
                }
            }
        }
        // Answers on the calling thread; the real helper queries on a background thread.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /**
     * A purchase ends unpaid, as the store cannot be reached; an item a test made owned is
     * reported as already owned.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        synchronized (IabHelper.class) {
            if (Boolean.TRUE.equals(owned.get(sku))) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
                return;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    /**
     * The stand-in starts no store screen, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
