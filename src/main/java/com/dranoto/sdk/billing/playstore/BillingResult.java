/*
 * Wraps one billing call's response code and message; success means exactly code 0, so every other
 * code counts as a failure, including the helper's negative ones.
 */
package com.dranoto.sdk.billing.playstore;

/**
 * The outcome of one billing operation: the Play billing response code (0 is success, negative
 * codes are the helper's own, see BillingHelper.getResponseDesc) and a message.
 */
public final class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
