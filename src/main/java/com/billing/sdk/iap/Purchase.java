/*
 * Immutable record of one owned purchase, filled through PurchaseBuilder. Callers chain setters
 * for the fields they have and then call build, which copies every builder field into the final
 * fields. The constructor is package-private, so code outside the package must go through the
 * builder. Fields never set stay null, or 0 for purchaseTime.
 */
package com.billing.sdk.iap;

/**
 * One owned purchase. token is the value a consume request names; originalJson is the signed
 * purchase data the service returned.
 */
public final class Purchase {
    public final String orderId;
    public final String packageName;
    public final String productId;
    public final long purchaseTime;
    public final String purchaseId;
    public final String developerPayload;
    public final String token;
    public final String originalJson;

    Purchase(PurchaseBuilder builder) {
        this.orderId = builder.orderId;
        this.packageName = builder.packageName;
        this.productId = builder.productId;
        this.purchaseTime = builder.purchaseTime;
        this.purchaseId = builder.purchaseId;
        this.developerPayload = builder.developerPayload;
        this.token = builder.token;
        this.originalJson = builder.originalJson;
    }

    @Override
    public final String toString() {
        return "Purchase: " + originalJson;
    }

    /**
     * Mutable and unsynchronized. Each setter returns the same builder so calls can be chained,
     * and a later call to the same setter overwrites the earlier value.
     */
    public static final class PurchaseBuilder {
        String orderId;
        String packageName;
        String productId;
        long purchaseTime;
        String purchaseId;
        String developerPayload;
        String token;
        String originalJson;

        public PurchaseBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public PurchaseBuilder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public PurchaseBuilder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public PurchaseBuilder setPurchaseTime(long purchaseTime) {
            this.purchaseTime = purchaseTime;
            return this;
        }

        public PurchaseBuilder setPurchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public PurchaseBuilder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public PurchaseBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public PurchaseBuilder setOriginalJson(String originalJson) {
            this.originalJson = originalJson;
            return this;
        }

        /**
         * Each build copies the current values into a new Purchase, so one builder can produce
         * several purchases, and later setter calls do not change those already built.
         */
        public Purchase build() {
            return new Purchase(this);
        }
    }
}
