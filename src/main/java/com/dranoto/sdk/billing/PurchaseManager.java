/*
 * Provides the process-wide billing entry point. getInstance picks a store-specific subclass once,
 * based on the store reported for the app's package name, and callers use purchase,
 * queryConsumable and consume through that instance. The base purchase and queryConsumable only
 * send SDK log events when their log flags are on. handlePurchaseResult and handleQueryResult log
 * each outcome differently for success and failure. A static boolean, read and written through the
 * two static accessors, is shared by every instance and starts as true.
 */
package com.dranoto.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.billing.playstore.PlayStorePurchaseManager;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.LogFlags;

public class PurchaseManager extends BillingPayloads {

    protected PurchaseManager() {
        super();
    }

    /**
     * Returns null when the store is neither Google Play nor ONE store, so callers must check the
     * result before use.
     */
    public static PurchaseManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The static block runs once, when getInstance first touches this holder. Java class
     * initialization makes that selection lazy and thread-safe.
     */
    static final class InstanceHolder {
        private static PurchaseManager instance = null;

        static {
            switch (AppUtils.StoreUtils.getStoreType(PangApplication.getApplication().getPackageName())) {
                case AppUtils.StoreUtils.STORE_GOOGLE:
                    instance = new PlayStorePurchaseManager();
                    break;
                case AppUtils.StoreUtils.STORE_ONE:
                    Context app = PangApplication.getApplication();
                    // A missing "onestore_externalbilling" bool resource gives id 0, which counts
                    // as false. ONE store apps without the resource therefore get
                    // OneStorePurchaseManager.
                    final int resId = AppUtils.ResourceUtils.getResourceId(app, "bool", "onestore_externalbilling");
                    boolean isExternalBilling = resId != 0 && app.getResources().getBoolean(resId);
                    if (isExternalBilling)
                        instance = new com.dranoto.sdk.billing.onestoreex.OneStoreExPurchaseManager();
                    else
                        instance = new com.dranoto.sdk.billing.onestore.OneStorePurchaseManager();
                    break;
                default:
                    instance = null;
                    break;
            }
        }
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess", "SameParameterValue"})
    public static void setIgnoreExceptionAlreadyProgress(boolean ignore) {
        ignoreExceptionAlreadyProgress = ignore;
    }

    public static boolean isIgnoreExceptionAlreadyProgress() {
        return ignoreExceptionAlreadyProgress;
    }

    /**
     * Static, so one setting applies to every manager instance.
     */
    private static boolean ignoreExceptionAlreadyProgress = true;

    @SuppressWarnings("WeakerAccess")
    public void purchase(Activity activity, @NonNull String productId, @NonNull String payload,
                         @NonNull String channel, BillingCallback<BillingCallback.PurchaseResult> callback) {

        // Logging happens only when log flag 4 is enabled, and in this class the method does
        // nothing beyond logging.
        if (LogFlags.isLogEnabled(4)) {
            SDKLog.Builder builder = new SDKLog.Builder(4, "purchase");
            builder.putString("productId", productId)
                    .putString("channel", channel)
                    .putString("payload", payload);
            // Build info is optional. When load returns null, the event is sent without buildType
            // and debugable.
            AppUtils.BuildInfoLoader.BuildInfo buildInfo = AppUtils.BuildInfoLoader.load(activity);
            if (buildInfo != null) {
                builder.putString("buildType", buildInfo.buildType)
                        .putBoolean("debugable", buildInfo.debuggable);
            }
            builder.build()
                    .execute(null);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void queryConsumable(@NonNull Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        // Sends only the event name, with no fields, when log flag 8 is enabled.
        if (LogFlags.isLogEnabled(8)) {
            new SDKLog.Builder(8, "queryConsumable")
                    .build()
                    .execute(null);
        }
    }

    /**
     * Success logs the purchase result string under flag 16384. Failure logs message and response
     * under flag 32768, so each result produces at most one event.
     */
    protected void handlePurchaseResult(BillingCallback.PurchaseResult result) {
        if (result.isSuccess()) {
            if (LogFlags.isLogEnabled(16384)) {
                new SDKLog.Builder(16384, "onPurchase")
                        .putString("result", result.getPurchaseResult())
                        .build()
                        .execute(null);
            }
        } else {
            if (LogFlags.isLogEnabled(32768)) {
                new SDKLog.Builder(32768, "onPurchaseError")
                        .putString("message", result.getMessage())
                        .putInt("response", result.getResponse())
                        .build()
                        .execute(null);
            }
        }
    }

    /**
     * Unlike purchases, a successful query logs no data, only the event name, under flag 65536.
     * Failures log message and response under flag 131072.
     */
    protected void handleQueryResult(BillingCallback.QueryResult result) {
        if (result.isSuccess()) {
            if (LogFlags.isLogEnabled(65536)) {
                new SDKLog.Builder(65536, "onQueryConsumable")
                        .build()
                        .execute(null);
            }
        } else {
            if (LogFlags.isLogEnabled(131072)) {
                new SDKLog.Builder(131072, "onQueryConsumableError")
                        .putString("message", result.getMessage())
                        .putInt("response", result.getResponse())
                        .build()
                        .execute(null);
            }
        }
    }

    protected void handleConsumeResult(BillingCallback.ConsumeResult result) {

    }

    public void consume(@NonNull Activity activity, @NonNull ConsumableReceipt receipt, BillingCallback<BillingCallback.ConsumeResult> callback) {

    }

    public void consume(@NonNull Activity activity, @NonNull String productId, @NonNull String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {

    }
}
