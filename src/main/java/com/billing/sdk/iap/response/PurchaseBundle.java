/*
 * Wraps one page of the service's owned-purchases Bundle. The constructor checks the response code
 * and that the data and signature lists both exist with equal length; getPurchase later verifies
 * and parses one entry at a time. Nothing is verified up front, so a bad signature only shows when
 * that index is read.
 */
package com.billing.sdk.iap.response;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.billing.sdk.iap.IapHelper;
import com.billing.sdk.iap.IapResult;
import com.billing.sdk.iap.Purchase;
import com.billing.sdk.iap.SignatureVerifier;

/**
 * One page of owned purchases: "purchaseDetailList" and "purchaseSignatureList" hold the signed
 * JSON and its signature at the same index; "continuationKey", read by the caller from bundle,
 * names the next page.
 */
public final class PurchaseBundle {
    /**
     * The raw response, kept so callers can read keys this class does not parse.
     */
    public final Bundle bundle;
    public final ArrayList<String> dataList;
    final ArrayList<String> signatureList;
    final String publicKey;

    public PurchaseBundle(Bundle response, String publicKey) throws IapHelper.SecurityErrorException, IapHelper.UpdateRequiredException, IapHelper.ResultException {
        if (response == null) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
        PurchaseData.checkResponseCode(response.getInt("responseCode"));
        this.bundle = response;
        this.dataList = response.getStringArrayList("purchaseDetailList");
        this.signatureList = response.getStringArrayList("purchaseSignatureList");
        // Equal sizes are required because getPurchase pairs entries by index; lists of 3 and 2
        // items make the whole page fail.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
        this.publicKey = publicKey;
    }

    /**
     * Only a purchase signed with the configured public key is returned; like a purchase result,
     * its signature is kept as the token.
     */
    public final Purchase getPurchase(int index) throws IapHelper.ResultException {
        // index must be below dataList.size(), or List.get throws IndexOutOfBoundsException.
        String signedData = dataList.get(index);
        String signature = signatureList.get(index);
        if (!SignatureVerifier.verifyPurchase(publicKey, signedData, signature)) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_SIGNATURE_VERIFICATION);
        }
        try {
            JSONObject o = new JSONObject(signedData);
            // Missing JSON keys become empty strings, or 0 for purchaseTime, rather than errors;
            // signedData is stored unchanged as originalJson.
            return new Purchase.PurchaseBuilder().setOrderId(o.optString("orderId")).setPackageName(o.optString("packageName")).setProductId(o.optString("productId")).setPurchaseTime(o.optLong("purchaseTime")).setPurchaseId(o.optString("purchaseId")).setDeveloperPayload(o.optString("developerPayload")).setToken(signature).setOriginalJson(signedData).build();
        } catch (JSONException e) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
    }
}
