/*
 * Carries out purchase, consumable query and consume for the web checkout flow. Purchase starts
 * OneStoreExActivity, which later calls handlePurchaseResult. Query and consume send server
 * requests and route their outcomes through handleQueryResult and handleConsumeResult. Each kind
 * of operation keeps only its latest callback in a field, so a new call replaces the pending
 * callback of the same kind. Each handle method runs the base handling before it notifies that
 * callback.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;
import com.dranoto.sdk.util.ApiBase;

public final class OneStoreExPurchaseManager extends PurchaseManager {
    /**
     * The latest callback for each operation; it is overwritten on every new call of that kind.
     */
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public final void purchase(Activity activity, @NonNull String productId, @NonNull String payload, @NonNull String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productId, payload, channel, callback);
        purchaseCallback = callback;
        // The callback is stored before the activity starts, so the result the activity reports
        // later reaches it.
        activity.startActivity(
                OneStoreExActivity.createIntent(activity, productId, payload, channel));
    }

    @Override
    public final void handlePurchaseResult(BillingCallback.PurchaseResult result) {
        super.handlePurchaseResult(result);
        // The callback is null when no purchase was started through this instance; the base
        // handling still runs.
        if (purchaseCallback != null)
            purchaseCallback.onResult(result);
    }

    @Override
    public final void queryConsumable(Activity activity, final BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        queryCallback = callback;
        new OneExQueryConsume().execute(new Request.OnRequestListener() {
            @Override
            public final void onError(Request req) {
                OneExQueryConsume response = (OneExQueryConsume) req;
                // A transport failure is reported as 1002 with the request's message.
                handleQueryResult(new BillingCallback.QueryResult(1002, response.getMessage()));
            }

            @Override
            public final void onSuccess(Request req) {
                BillingCallback.QueryResult result;
                OneExQueryConsume response = (OneExQueryConsume) req;
                if (response.isSuccess()) {
                    // A null or empty receipt means there is nothing to consume and gives a
                    // successful result with a null receipt. Otherwise the receipt is wrapped by
                    // getConsumableReceipt with "onestore" and the session user token, and any
                    // exception there becomes code 20.
                    if (response.receipt != null && response.receipt.length() != 0) {
                        try {
                            String receipt = getConsumableReceipt("onestore", response.receipt, ApiBase.SessionState.SessionHolder.getInstance().userToken);
                            result = new BillingCallback.QueryResult(receipt);
                        } catch (Exception e) {
                            result = new BillingCallback.QueryResult(20, "Parsing error : query result data");
                        }
                    } else {
                        result = new BillingCallback.QueryResult(null);
                    }
                } else {
                    result = new BillingCallback.QueryResult(1001, response.getResult() + ":" + response.getMessage());
                }
                handleQueryResult(result);
            }
        });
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
        // Wraps the ids in a ConsumableReceipt and delegates, so the base consume for the receipt
        // overload also runs.
        consume(activity, new ConsumableReceipt(productId, orderId), callback);
    }

    @Override
    public final void consume(Activity activity, @NonNull ConsumableReceipt receipt, final BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, receipt, callback);
        consumeCallback = callback;
        // An empty receipt gets code 2 right away, and no request is sent.
        if (receipt.isEmpty()) {
            handleConsumeResult(new BillingCallback.ConsumeResult(2, "Parameter is null"));
            return;
        }

        // Sends the receipt as a JSON array; on success the server's success_count becomes the
        // result, and an unsuccessful reply gives 1001 with "result:message".
        new OneExConsume(receipt.toJSONArray()).execute(new Request.OnRequestListener() {
            @Override
            public final void onError(Request req) {
                OneExConsume response = (OneExConsume) req;
                handleConsumeResult(new BillingCallback.ConsumeResult(1002, response.getMessage()));
            }

            @Override
            public final void onSuccess(Request req) {
                BillingCallback.ConsumeResult result;
                OneExConsume response = (OneExConsume) req;
                if (response.isSuccess()) {
                    result = new BillingCallback.ConsumeResult(response.success_count);
                } else {
                    result = new BillingCallback.ConsumeResult(1001, response.getResult() + ":" + response.getMessage());
                }
                handleConsumeResult(result);
            }
        });
    }

    @Override
    public final void handleConsumeResult(BillingCallback.ConsumeResult result) {
        super.handleConsumeResult(result);
        if (consumeCallback != null)
            consumeCallback.onResult(result);
    }
}
