/*
 * Carries the outcome of a billing operation to a caller-supplied callback. Each result is either
 * a success holding its data or a failure holding a response code and message, and onResult
 * receives it. The type parameter ties each callback to the kind of result it accepts.
 */
package com.dranoto.sdk.billing;

public abstract class BillingCallback<T extends BillingCallback.BillingResult> {

    public final static class PurchaseResult extends BillingResult {

        public PurchaseResult(String data) {
            super(data);
        }

        public PurchaseResult(int response, String message) {
            super(response, message);
        }

        public final String getPurchaseResult() {
            return result;
        }
    }

    public final static class QueryResult extends BillingResult {

        public QueryResult(String data) {
            super(data);
        }

        public QueryResult(int response, String message) {
            super(response, message);
        }

        public final String getQueryResult() {
            return result;
        }
    }

    public final static class ConsumeResult extends BillingResult {

        /**
         * Set only by the success constructor, so a failed ConsumeResult keeps 0.
         */
        private int successCount;

        /**
         * Implicitly calls the private no-argument BillingResult constructor, so the result counts
         * as successful with a null result string.
         */
        public ConsumeResult(int count) {
            this.successCount = count;
        }

        public ConsumeResult(int response, String message) {
            super(response, message);
        }

        public final int getSuccessCount() {
            return successCount;
        }
    }

    public static class BillingResult {
        /**
         * Package-private so the nested getters can return it. It stays null on failure results.
         */
        String result;

        private boolean success;

        private int response;

        private String message;

        /**
         * Private constructors are still callable from the nested subclasses because they share
         * the enclosing class.
         */
        private BillingResult() {
            this.success = true;
        }

        private BillingResult(String data) {
            this.success = true;
            this.result = data;
        }

        /**
         * Success results keep response 0 and message null, so check isSuccess rather than the
         * response value.
         */
        private BillingResult(int response, String message) {
            this.success = false;
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isFailed() {
            return !success;
        }
    }

    public abstract void onResult(T result);

}
