package com.dranoto.sdk.billing.playstore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the Play billing service reports it: the purchase data JSON, kept as received in
 * originalJson, and the signature of that JSON.
 */
public final class Purchase {
    final String itemType;
    final String orderId;
    final String sku;
    final String token;
    final String originalJson;
    final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId", null);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }
}
