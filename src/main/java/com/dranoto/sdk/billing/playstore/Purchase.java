/*
 * Parses one purchase data JSON string into the order id, product id and token the billing code
 * uses. It also keeps the raw string and the item type the purchase was queried under.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play billing service reports it; the purchase data JSON is kept as received
 * in originalJson.
 */
public final class Purchase {
    final String itemType;
    final String orderId;
    final String sku;
    final String token;
    final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor. A missing orderId becomes
        // null, while a missing productId or purchaseToken gets optString's empty default.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId", null);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }
}
