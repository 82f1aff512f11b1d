/*
 * Map from product id to purchase, filled by IabHelper's inventory query and read back by sku.
 */
package com.zalledor.upmove.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned, as answered by the billing service.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** The purchase of this product, or null when it is not owned. */
    public Purchase getPurchase(final String sku) {
        return mPurchases.get(sku);
    }

    /**
     * Package-private, so only the billing package fills it; a second purchase of the same sku
     * replaces the first.
     */
    void addPurchase(final Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
