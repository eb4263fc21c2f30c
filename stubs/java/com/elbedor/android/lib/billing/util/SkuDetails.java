/*
 * Stand-in for the in-app billing helper's item details (see IabHelper.java).
 */
package com.elbedor.android.lib.billing.util;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
