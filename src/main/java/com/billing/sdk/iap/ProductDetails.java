/*
 * Parses one product JSON string into its id, type and title, and keeps the raw text for toString.
 */
package com.billing.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product, read from one JSON entry of the service's "productDetailList".
 */
public final class ProductDetails {
    public final String productId;
    public final String type;
    public final String title;
    final String json;

    public ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString does not throw for a missing key, so only text that is not a JSON object makes
        // the constructor throw.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.title = o.optString("title");
        this.json = json;
    }

    @Override
    public final String toString() {
        return "ProductDetails: " + json;
    }
}
