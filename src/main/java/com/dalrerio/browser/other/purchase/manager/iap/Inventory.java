/*
 * Keeps owned purchases by sku. A second purchase for the same sku replaces the first, an unknown
 * sku gives null, and only this package can add entries.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
