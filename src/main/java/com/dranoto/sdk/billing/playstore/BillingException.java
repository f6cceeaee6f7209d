/*
 * Checked exception with an optional message and no result code or cause.
 */
package com.dranoto.sdk.billing.playstore;

public final class BillingException extends Exception {

    public BillingException() {
        // do nothing
    }

    public BillingException(final String message) {
        super(message);
    }
}
