/*
 * Turns the service's product details Bundle into ProductDetails objects. The response code is
 * checked first, so a failing code surfaces as its own exception before the list is read. Each
 * JSON string in the list is then parsed in order.
 */
package com.billing.sdk.iap.response;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.billing.sdk.iap.IapHelper;
import com.billing.sdk.iap.IapResult;
import com.billing.sdk.iap.ProductDetails;

/**
 * The service's answer to a product details request: one JSON entry a product under
 * "productDetailList".
 */
public final class ProductBundle {
    public final List<ProductDetails> products = new ArrayList<>();

    public ProductBundle(Bundle response) throws IapHelper.SecurityErrorException, IapHelper.UpdateRequiredException, IapHelper.ResultException {
        if (response == null) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
        PurchaseData.checkResponseCode(response.getInt("responseCode"));
        ArrayList<String> detailList = response.getStringArrayList("productDetailList");
        // An absent list is a parsing error, but an empty one is not; an empty list just leaves
        // products empty.
        if (detailList == null) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
        try {
            for (String json : detailList) {
                products.add(new ProductDetails(json));
            }
        } catch (JSONException e) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
    }
}
