/*
 * Collects product-to-order pairs for consumption in a Bundle keyed by product ID. This lets the
 * receipt pass between Android components as a Parcelable and be turned into a JSON array of
 * productId/orderId objects for a request.
 */
package com.dranoto.sdk.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class ConsumableReceipt implements Parcelable {

    /**
     * Keys are product IDs and values their order IDs. Putting the same product ID again replaces
     * the earlier order ID, so a receipt holds at most one order per product.
     */
    private Bundle extras;

    public ConsumableReceipt() {
        extras = new Bundle();
    }

    public ConsumableReceipt(String productId, String orderId) {
        this();
        extras.putString(productId, orderId);
    }

    public final ConsumableReceipt put(String productId, String orderId) {
        extras.putString(productId, orderId);
        return this;
    }

    public final JSONArray toJSONArray() {
        JSONArray array = new JSONArray();

        // Entries come out in whatever order the Bundle's key set yields, which need not be
        // insertion order.
        for (String productId : getProductIdSet()) {
            // An entry whose JSON object cannot be built is left out of the array instead of
            // failing the whole conversion.
            try {
                array.put(new JSONObject()
                                .put("productId", productId)
                                .put("orderId", getOrderId(productId)));
            } catch (Exception ignore) {
            }
        }

        return array;
    }

    /**
     * Uses this class's loader to read the Bundle back, mirroring writeToParcel, which writes only
     * the Bundle.
     */
    private ConsumableReceipt(Parcel in) {
        extras = in.readBundle(getClass().getClassLoader());
    }

    public final boolean has(String productId) {
        return extras.containsKey(productId);
    }

    public final boolean isEmpty() {
        return extras.isEmpty();
    }

    public final int size() {
        return extras.size();
    }

    /**
     * Returns null when the product ID was never put.
     */
    public final String getOrderId(String productId) {
        return extras.getString(productId);
    }

    public final Set<String> getProductIdSet() {
        return extras.keySet();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    public static final Creator<ConsumableReceipt> CREATOR = new Creator<ConsumableReceipt>() {
        @Override
        public final ConsumableReceipt createFromParcel(Parcel source) {
            return new ConsumableReceipt(source);
        }

        @Override
        public final ConsumableReceipt[] newArray(int size) {
            return new ConsumableReceipt[size];
        }
    };
}
