/*
 * Starts GooglePurchaseActivity for purchases, consumable queries and consumes, and passes each
 * result the activity reports back to the caller's callback. Each request method calls the
 * superclass, stores its callback in the field for that kind, then starts the activity with the
 * matching intent. The activity later calls the handle method for that kind, which calls the
 * superclass and then the stored callback if present. Only one callback per kind is kept, so a
 * second request of the same kind before the first reports replaces the earlier callback.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

public final class PlayStorePurchaseManager extends PurchaseManager {
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public final void purchase(Activity activity, @NonNull String productId,
                         @NonNull String payload, @NonNull String channel,
                         BillingCallback<BillingCallback.PurchaseResult> purchaseCallback) {
        super.purchase(activity, productId, payload, channel, purchaseCallback);
        this.purchaseCallback = purchaseCallback;
        activity.startActivity(GooglePurchaseActivity.buildPurchaseIntent(
                activity, productId, payload, channel));
    }

    @Override
    public final void handlePurchaseResult(BillingCallback.PurchaseResult purchaseResult) {
        super.handlePurchaseResult(purchaseResult);
        // A null callback means only the superclass sees the result.
        if (purchaseCallback != null) {
            purchaseCallback.onResult(purchaseResult);
        }
    }

    @Override
    public final void queryConsumable(Activity activity,
                                BillingCallback<BillingCallback.QueryResult> queryCallback) {
        super.queryConsumable(activity, queryCallback);
        this.queryCallback = queryCallback;
        activity.startActivity(GooglePurchaseActivity.buildQueryIntent(activity));
    }

    @Override
    public final void handleQueryResult(BillingCallback.QueryResult queryResult) {
        super.handleQueryResult(queryResult);
        if (queryCallback != null) {
            queryCallback.onResult(queryResult);
        }
    }

    @Override
    public final void consume(@NonNull Activity activity, @NonNull String productId,
                        @NonNull String orderId, BillingCallback<BillingCallback.ConsumeResult> consumeCallback) {
        super.consume(activity, productId, orderId, consumeCallback);
        // Wraps the product and order id in a ConsumableReceipt and sends it through the receipt
        // overload, which stores the callback and starts the activity; both superclass consume
        // overloads run on this path.
        consume(activity, new ConsumableReceipt(productId, orderId), consumeCallback);
    }

    @Override
    public final void consume(@NonNull Activity activity, @NonNull ConsumableReceipt consumableReceipt,
                        BillingCallback<BillingCallback.ConsumeResult> consumeCallback) {
        super.consume(activity, consumableReceipt, consumeCallback);
        this.consumeCallback = consumeCallback;
        activity.startActivity(GooglePurchaseActivity.buildConsumeIntent(activity, consumableReceipt));
    }

    @Override
    public final void handleConsumeResult(BillingCallback.ConsumeResult consumeResult) {
        super.handleConsumeResult(consumeResult);
        if (consumeCallback != null) {
            consumeCallback.onResult(consumeResult);
        }
    }
}
