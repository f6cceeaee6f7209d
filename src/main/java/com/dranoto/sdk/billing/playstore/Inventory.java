/*
 * Collects owned purchases by product id, in the order the ids were first added. Adding a second
 * purchase with an id already present replaces the first one but keeps its place in the order.
 */
package com.dranoto.sdk.billing.playstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases found by an inventory query, by product id.
 */
public final class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    public List<String> getProductIds() {
        // Returns a fresh list, so a caller can change it without touching the inventory.
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }
}
