/*
 * Reads the purchase screen's result Intent and shares checkResponseCode with the bundle parsers,
 * so every answer maps its response code to the same exceptions. The code is checked before any
 * data is read, so a failing purchase is never reported as a parsing error instead.
 */
package com.billing.sdk.iap.response;

import android.content.Intent;

import com.billing.sdk.iap.IapHelper;
import com.billing.sdk.iap.IapResult;

/**
 * The result the purchase screen returns: the signed purchase JSON and its signature.
 */
public final class PurchaseData {
    public final String json;
    public final String signature;

    public PurchaseData(Intent data) throws IapHelper.SecurityErrorException, IapHelper.UpdateRequiredException, IapHelper.ResultException {
        // A missing code reads as 0 (RESULT_OK); the missing data then fails as a parsing error.
        checkResponseCode(data.getIntExtra("responseCode", 0));
        // The signature is read but not checked here, and unlike json it may be null without an
        // error.
        this.json = data.getStringExtra("purchaseData");
        this.signature = data.getStringExtra("purchaseSignature");
        if (this.json == null) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
        }
    }

    /**
     * Security and need-update codes get their own exceptions; any other code but RESULT_OK goes
     * to onError through IapResult.fromCode.
     */
    static void checkResponseCode(int response) throws IapHelper.SecurityErrorException, IapHelper.UpdateRequiredException, IapHelper.ResultException {
        // The two special codes must be tested before the generic not-OK branch, which would
        // otherwise catch them.
        if (IapResult.RESULT_SECURITY_ERROR.matches(response)) {
            throw new IapHelper.SecurityErrorException();
        } else if (IapResult.RESULT_NEED_UPDATE.matches(response)) {
            throw new IapHelper.UpdateRequiredException();
        } else if (!IapResult.RESULT_OK.matches(response)) {
            throw new IapHelper.ResultException(response);
        }
    }
}
