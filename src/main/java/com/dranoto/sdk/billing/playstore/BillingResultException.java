/*
 * Checked exception that wraps a BillingResult built from a response code and message. It uses
 * that message as its own and can take an optional cause. Callers read the numeric code back
 * through the result field to decide how to report the failure.
 */
package com.dranoto.sdk.billing.playstore;

public final class BillingResultException extends Exception {
    BillingResult result;

    private BillingResultException(final BillingResult result) {
        this(result, null);
    }

    public BillingResultException(final int responseCode, final String msg) {
        this(new BillingResult(responseCode, msg));
    }

    private BillingResultException(final BillingResult result, Exception cause) {
        super(result.message, cause);
        this.result = result;
    }

    public BillingResultException(final int responseCode, final String msg,
                                  Exception cause) {
        this(new BillingResult(responseCode, msg), cause);
    }
}
