/*
 * Routes each billing call to a newly started OneStoreActivity and passes that activity's result
 * back to the caller. Each entry point calls the base implementation, remembers the callback for
 * its kind, then starts the activity with the matching intent. The activity later calls the
 * matching handle method, which runs the base version and then the remembered callback if one is
 * set.
 */
package com.dranoto.sdk.billing.onestore;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

public final class OneStorePurchaseManager extends PurchaseManager {

    /**
     * One callback per kind of call; a new call replaces the previous one and nothing clears it,
     * so each result goes to the most recently registered callback of that kind.
     */
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public final void purchase(Activity activity, @NonNull String productId, @NonNull String payload, @NonNull String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);
        this.purchaseCallback = callback;
        activity.startActivity(OneStoreActivity.createPurchaseIntent(activity, productId, payload, channel));
    }

    @Override
    public final void handlePurchaseResult(BillingCallback.PurchaseResult result) {
        super.handlePurchaseResult(result);
        if (purchaseCallback != null)
            purchaseCallback.onResult(result);
    }

    @Override
    public final void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        this.queryCallback = callback;
        activity.startActivity(OneStoreActivity.createQueryIntent(activity));
    }

    @Override
    public final void handleQueryResult(BillingCallback.QueryResult result) {
        super.handleQueryResult(result);
        if (queryCallback != null)
            queryCallback.onResult(result);
    }

    @Override
    public final void consume(Activity activity, @NonNull String productId, @NonNull String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productId, orderId, callback);
        // Wraps the ids in a ConsumableReceipt and delegates, so on this path both the base string
        // overload and the base receipt overload run.
        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public final void consume(Activity activity, @NonNull ConsumableReceipt consumableReceipt, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, consumableReceipt, callback);
        this.consumeCallback = callback;
        activity.startActivity(OneStoreActivity.createConsumeIntent(activity, consumableReceipt));
    }

    @Override
    public final void handleConsumeResult(BillingCallback.ConsumeResult result) {
        super.handleConsumeResult(result);
        if (consumeCallback != null)
            consumeCallback.onResult(result);
    }
}
