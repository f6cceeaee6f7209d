/*
 * Connects an app to a bound remote billing service and runs each billing call as a Runnable whose
 * outcome is posted to a caller-supplied Handler. BillingServiceConnection writes the service stub
 * into the shared service field, and every request first checks that field, serviceConnection and
 * context, so requests succeed only after onServiceConnected while serviceConnection is non-null.
 * Each request signals failure by throwing one of several exception types, and postError turns
 * that exception into the matching ErrorListener callback. Buying takes two steps:
 * LaunchPurchaseFlowRequest stores its listener in purchaseListener and starts the purchase
 * activity, and the activity's result Intent must then be passed to handlePurchaseResult, which
 * parses and verifies it and reports to that stored listener.
 */
package com.billing.sdk.iap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.billing.service.aidl.BillingService;
import com.billing.sdk.iap.response.ProductBundle;
import com.billing.sdk.iap.response.PurchaseBundle;
import com.billing.sdk.iap.response.PurchaseData;

public final class IapHelper {
    /**
     * Always the application context, because the constructor converts whatever it is given, so
     * holding it does not keep an Activity alive.
     */
    public Context context;
    /**
     * Base64 X.509 RSA key, used by handlePurchaseResult for signature checks and passed to
     * PurchaseBundle when purchases are queried.
     */
    String publicKey;
    /**
     * Written only by LaunchPurchaseFlowRequest just before it starts the purchase activity, and
     * never cleared, so handlePurchaseResult reports to the most recently launched flow's
     * listener.
     */
    PurchaseListener purchaseListener;
    /**
     * Set on connect and nulled on disconnect by BillingServiceConnection; any request that finds
     * it null fails as a remote failure.
     */
    public BillingService service;
    /**
     * Requests treat a null value here as "not connected" and fail with RemoteException, even when
     * service is set.
     */
    public ServiceConnection serviceConnection;

    // The product type strings the service knows.
    public enum ProductType {
        IN_APP("inapp");

        /**
         * The string form of the type that is sent to the service.
         */
        public final String type;

        ProductType(String type) {
            this.type = type;
        }
    }

    /**
     * Marker thrown when the service or the package check demands an update; postError maps it to
     * onUpdateRequired.
     */
    public static final class UpdateRequiredException extends Exception {
    }

    /**
     * Marker thrown when the service answers with a security error; postError maps it to
     * onSignatureFailure.
     */
    public static final class SecurityErrorException extends Exception {
    }

    public interface ConnectionListener {
        void onBindFailed();

        void onServiceConnected();

        void onServiceDisconnected();
    }

    public interface SetupListener extends ErrorListener {
        void onSetupFinished();
    }

    public interface PurchaseListener extends ErrorListener {
        void onPurchase(Purchase purchase);
    }

    public interface PurchasesListener extends ErrorListener {
        void onPurchases(List<Purchase> purchases);
    }

    public interface ProductDetailsListener extends ErrorListener {
        void onProductDetails(List<ProductDetails> products);
    }

    public interface ConsumeListener extends ErrorListener {
        void onConsumed();
    }

    /**
     * Carries an IapResult to onError; the int constructor converts a raw service response code
     * through IapResult.fromCode.
     */
    public final static class ResultException extends Exception {
        final IapResult result;

        public ResultException(IapResult result) {
            this.result = result;
        }

        public ResultException(int code) {
            this(IapResult.fromCode(code));
        }
    }

    /**
     * Four failure callbacks; postError and handlePurchaseResult each pick exactly one per failure
     * according to the kind of error.
     */
    public interface ErrorListener {
        void onError(IapResult result);

        void onRemoteFailure();

        void onSignatureFailure();

        void onUpdateRequired();
    }

    public IapHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Sends the player to the page that installs or updates the ONE store service app: the store
     * app's own page when it can open it, else the web page.
     */
    public static void launchUpdateOrInstallFlow(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/OA00018282")));
        } catch (ActivityNotFoundException e) {
            // If no app handles this web Intent either, its ActivityNotFoundException propagates
            // to the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.onestore.co.kr/userpoc/apps/view?pid=OA00018282")));
        }
    }

    // Maps a failure to the matching listener callback on the handler's thread.
    final void postError(Handler handler, final ErrorListener listener, final Throwable error) {
        // With a null handler or listener the error is dropped. A Throwable of any class other
        // than the four checked below posts a Runnable that calls nothing, so the caller gets no
        // callback.
        if (!(handler == null || listener == null)) {
            handler.post(new Runnable() {
                public final void run() {
                    if (error instanceof RemoteException) {
                        listener.onRemoteFailure();
                    } else if (error instanceof UpdateRequiredException) {
                        listener.onUpdateRequired();
                    } else if (error instanceof SecurityErrorException) {
                        listener.onSignatureFailure();
                    } else if (error instanceof ResultException) {
                        listener.onError(((ResultException) error).result);
                    }
                }
            });
        }
    }

    /**
     * Returns false only when no flow has stored a listener or data is null; otherwise it consumes
     * the result and returns true whatever the outcome. Callbacks run directly on the calling
     * thread, not through a Handler.
     */
    public final boolean handlePurchaseResult(Intent data) {
        if (this.purchaseListener == null || data == null) {
            return false;
        }
        PurchaseData purchaseData;
        try {
            // Each failure PurchaseData reports is mapped to one callback and ends handling before
            // any signature work.
            purchaseData = new PurchaseData(data);
        } catch (SecurityErrorException e) {
            this.purchaseListener.onSignatureFailure();
            return true;
        } catch (UpdateRequiredException e2) {
            this.purchaseListener.onUpdateRequired();
            return true;
        } catch (IapHelper.ResultException e3) {
            this.purchaseListener.onError(e3.result);
            return true;
        }
        String signature = purchaseData.signature;
        String signedData = purchaseData.json;
        try {
            // Only purchases signed with the configured public key are reported.
            if (SignatureVerifier.verifyPurchase(this.publicKey, signedData, signature)) {
                // Each field is read with opt methods, so a missing key yields "" or 0 instead of
                // failing; the signature doubles as the purchase token, and the raw JSON is kept
                // for later checks.
                this.purchaseListener.onPurchase(new Purchase.PurchaseBuilder().setOrderId(new JSONObject(signedData).optString("orderId")).setPackageName(new JSONObject(signedData).optString("packageName")).setProductId(new JSONObject(signedData).optString("productId")).setPurchaseTime(new JSONObject(signedData).optLong("purchaseTime")).setPurchaseId(new JSONObject(signedData).optString("purchaseId")).setDeveloperPayload(new JSONObject(signedData).optString("developerPayload")).setToken(signature).setOriginalJson(signedData).build());
            } else {
                // Also reached when publicKey, the data or the signature is empty, because
                // verifyPurchase returns false for empty input.
                this.purchaseListener.onError(IapResult.IAP_ERROR_SIGNATURE_VERIFICATION);
            }
        } catch (JSONException e4) {
            // Reached when the data verified but is not a JSON object.
            this.purchaseListener.onError(IapResult.IAP_ERROR_DATA_PARSING);
        } catch (ResultException e5) {
            // Thrown by SignatureVerifier when publicKey cannot be turned into an RSA key.
            this.purchaseListener.onError(e5.result);
        }
        return true;
    }

    /**
     * Bridges the platform binding callbacks to the helper: it publishes or clears helper.service
     * before notifying the listener, so the listener can issue requests at once; onBindFailed is
     * never called from here.
     */
    public static final class BillingServiceConnection implements ServiceConnection {
        final IapHelper helper;
        final IapHelper.ConnectionListener listener;

        public BillingServiceConnection(IapHelper iapHelper, IapHelper.ConnectionListener connectionListener) {
            this.listener = connectionListener;
            this.helper = iapHelper;
        }

        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the generated proxy that request classes call.
            this.helper.service = BillingService.BillingServiceStub.asInterface(service);
            this.listener.onServiceConnected();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // From here on, requests fail with RemoteException until a new connection arrives.
            this.helper.service = null;
            this.listener.onServiceDisconnected();
        }
    }

    /**
     * Checks that the connected service supports billing for this package at API version 5, then
     * reports onSetupFinished or an error through the handler.
     */
    public static final class SetupRequest implements Runnable {
        /**
         * API version 5 is sent with every call this request makes; the other requests use the
         * same value.
         */
        final int apiVersion = 5;
        final Handler handler;
        final IapHelper.SetupListener listener;
        final IapHelper helper;

        public SetupRequest(IapHelper iapHelper, Handler handler, IapHelper.SetupListener setupListener) {
            this.helper = iapHelper;
            this.handler = handler;
            this.listener = setupListener;
        }

        public final void run() {
            try {
                // Missing connection state is reported the same way as a failed remote call.
                if (helper.service == null || helper.serviceConnection == null || helper.context == null) {
                    throw new RemoteException();
                } else if (PackageChecker.isValid(helper.context)) {
                    int response = helper.service.isBillingSupported(apiVersion, helper.context.getPackageName());
                    // Response codes are checked in order: security error, update needed, success;
                    // any other code becomes a ResultException carrying that code.
                    if (IapResult.RESULT_SECURITY_ERROR.matches(response)) {
                        throw new IapHelper.SecurityErrorException();
                    } else if (IapResult.RESULT_NEED_UPDATE.matches(response)) {
                        throw new IapHelper.UpdateRequiredException();
                    } else if (IapResult.RESULT_OK.matches(response)) {
                        this.handler.post(new Runnable() {
                            public final void run() {
                                SetupRequest.this.listener.onSetupFinished();
                            }
                        });
                    } else {
                        throw new IapHelper.ResultException(response);
                    }
                } else {
                    throw new IapHelper.UpdateRequiredException();
                }
            } catch (Throwable e) {
                // Catching Throwable routes runtime failures here too, but postError gives a
                // callback only for the four exception kinds it knows.
                this.helper.postError(this.handler, this.listener, e);
            }
        }
    }

    /**
     * Collects every owned purchase of one type across as many service pages as needed and posts
     * the whole list once.
     */
    public static final class QueryPurchasesRequest implements Runnable {
        final int apiVersion = 5;
        final Handler handler;
        final IapHelper.PurchasesListener listener;
        final IapHelper helper;
        final String type;

        public QueryPurchasesRequest(IapHelper iapHelper, String type, Handler handler, IapHelper.PurchasesListener purchasesListener) {
            this.helper = iapHelper;
            this.type = type;
            this.handler = handler;
            this.listener = purchasesListener;
        }

        public final void run() {
            try {
                String continuation;
                Bundle response;
                PurchaseBundle page;
                if (helper.service == null || helper.serviceConnection == null || helper.context == null) {
                    throw new RemoteException();
                } else if (!PackageChecker.isValid(helper.context)) {
                    throw new IapHelper.UpdateRequiredException();
                } else if (TextUtils.isEmpty(type)) {
                    throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
                } else {
                    // Accumulates across pages; if any page call throws, pages already gathered
                    // are discarded and only the error is reported.
                    List<Purchase> purchases = new ArrayList();
                    continuation = null;
                    // Keep requesting pages until no continuation key is returned.
                    do {
                        // The first call passes a null continuation to request the first page.
                        response = helper.service.getPurchases(apiVersion, helper.context.getPackageName(), type, continuation);
                        page = new PurchaseBundle(response, helper.publicKey);
                        for (int i = 0; i < page.dataList.size(); i++) {
                            purchases.add(page.getPurchase(i));
                        }
                        // For example, if page one returns key "k1" and page two returns none, two
                        // calls are made and both pages' purchases are delivered in order.
                        continuation = page.bundle.getString("continuationKey");
                    } while (!TextUtils.isEmpty(continuation));
                    this.handler.post(new Runnable() {
                        public final void run() {
                            QueryPurchasesRequest.this.listener.onPurchases(purchases);
                        }
                    });
                }
            } catch (Throwable e) {
                this.helper.postError(this.handler, this.listener, e);
            }
        }
    }

    public static final class QueryProductDetailsRequest implements Runnable {
        /**
         * A single service call with no paging; the whole reply is handed to ProductBundle to
         * build the list.
         */
        final int apiVersion = 5;
        final Handler handler;
        final IapHelper.ProductDetailsListener listener;
        final ArrayList productIds;
        final IapHelper helper;
        final String type;

        public QueryProductDetailsRequest(IapHelper iapHelper, ArrayList productIds, String type, Handler handler, IapHelper.ProductDetailsListener productDetailsListener) {
            this.helper = iapHelper;
            this.productIds = productIds;
            this.type = type;
            this.handler = handler;
            this.listener = productDetailsListener;
        }

        public final void run() {
            try {
                if (helper.service == null || helper.serviceConnection == null || helper.context == null) {
                    throw new RemoteException();
                } else if (!PackageChecker.isValid(helper.context)) {
                    throw new IapHelper.UpdateRequiredException();
                } else if (TextUtils.isEmpty(type)) {
                    throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
                } else {
                    Bundle querySkus = new Bundle();
                    // The ids are sent under the "productDetailList" key; null or empty lists are
                    // not rejected here.
                    querySkus.putStringArrayList("productDetailList", productIds);
                    final List<ProductDetails> products = new ProductBundle(helper.service.getSkuDetails(apiVersion, helper.context.getPackageName(), type, querySkus)).products;
                    this.handler.post(new Runnable() {
                        public final void run() {
                            QueryProductDetailsRequest.this.listener.onProductDetails(products);
                        }
                    });
                }
            } catch (Throwable e) {
                this.helper.postError(this.handler, this.listener, e);
            }
        }
    }

    /**
     * Asks the service to consume one purchase identified by its token and reports onConsumed or
     * an error.
     */
    public static final class ConsumeRequest implements Runnable {
        final int apiVersion = 5;
        final Handler handler;
        final IapHelper.ConsumeListener listener;
        final Purchase purchase;
        final IapHelper helper;

        public ConsumeRequest(IapHelper iapHelper, Purchase purchase, Handler handler, IapHelper.ConsumeListener consumeListener) {
            this.helper = iapHelper;
            this.purchase = purchase;
            this.handler = handler;
            this.listener = consumeListener;
        }

        public final void run() {
            try {
                if (helper.service == null || helper.serviceConnection == null || helper.context == null) {
                    throw new RemoteException();
                } else if (!PackageChecker.isValid(helper.context)) {
                    throw new IapHelper.UpdateRequiredException();
                } else if (purchase == null || TextUtils.isEmpty(purchase.token)) {
                    throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
                } else {
                    // Bundle.getInt returns 0 when "responseCode" is absent, so such a reply is
                    // judged by code 0.
                    int response = helper.service.consumePurchase(apiVersion, helper.context.getPackageName(), purchase.token).getInt("responseCode");
                    if (IapResult.RESULT_SECURITY_ERROR.matches(response)) {
                        throw new IapHelper.SecurityErrorException();
                    } else if (IapResult.RESULT_NEED_UPDATE.matches(response)) {
                        throw new IapHelper.UpdateRequiredException();
                    } else if (IapResult.RESULT_OK.matches(response)) {
                        this.handler.post(new Runnable() {
                            public final void run() {
                                ConsumeRequest.this.listener.onConsumed();
                            }
                        });
                    } else {
                        throw new IapHelper.ResultException(response);
                    }
                }
            } catch (Throwable e) {
                this.helper.postError(this.handler, this.listener, e);
            }
        }
    }

    /**
     * Obtains a purchase Intent from the service and starts it; the result comes back through the
     * Activity, not through the handler.
     */
    public static final class LaunchPurchaseFlowRequest implements Runnable {
        final int apiVersion = 5;
        final Activity activity;
        final Handler handler;
        final IapHelper.PurchaseListener listener;
        final String productName;
        final IapHelper helper;
        final String productId;
        /**
         * The purchase activity returns its result under this request code; the app passes that
         * result's Intent to handlePurchaseResult.
         */
        final int requestCode = 1001;
        final String type;
        final String developerPayload;
        final String gameUserId;
        /**
         * Fixed at false and sent only in the extras used when a gameUserId is present.
         */
        final boolean promotionApplicable = false;

        public LaunchPurchaseFlowRequest(IapHelper iapHelper, Activity activity, String productId, String productName, String type, String developerPayload, String gameUserId, IapHelper.PurchaseListener purchaseListener, Handler handler) {
            this.helper = iapHelper;
            this.activity = activity;
            this.productId = productId;
            this.productName = productName;
            this.type = type;
            this.developerPayload = developerPayload;
            this.gameUserId = gameUserId;
            this.listener = purchaseListener;
            this.handler = handler;
        }

        public final void run() {
            try {
                if (helper.service == null || helper.serviceConnection == null || helper.context == null) {
                    throw new RemoteException();
                } else if (!PackageChecker.isValid(helper.context)) {
                    throw new IapHelper.UpdateRequiredException();
                } else {
                    // Measured in bytes of the default charset, so the 100 limit admits 100 ASCII
                    // characters but fewer multi-byte ones.
                    int length = developerPayload.getBytes().length;
                    if (activity == null || TextUtils.isEmpty(productId) || TextUtils.isEmpty(type) || length > 100) {
                        throw new IapHelper.ResultException(IapResult.IAP_ERROR_ILLEGAL_ARGUMENT);
                    }
                    Bundle buyIntent;
                    // Only when gameUserId is non-empty is the overload with an extras Bundle
                    // used.
                    if (TextUtils.isEmpty(gameUserId)) {
                        buyIntent = helper.service.getBuyIntent(apiVersion, helper.context.getPackageName(), productId, productName, type, developerPayload);
                    } else {
                        Bundle subscribeExtras = new Bundle();
                        subscribeExtras.putString("gameUserId", gameUserId);
                        subscribeExtras.putBoolean("promotionApplicable", promotionApplicable);
                        buyIntent = helper.service.getBuyIntent(apiVersion, helper.context.getPackageName(), productId, productName, type, developerPayload, subscribeExtras);
                    }
                    if (buyIntent == null) {
                        throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
                    }
                    int response = buyIntent.getInt("responseCode");
                    if (IapResult.RESULT_OK.matches(response)) {
                        Intent purchaseIntent = (Intent) buyIntent.getParcelable("purchaseIntent");
                        if (purchaseIntent == null) {
                            throw new IapHelper.ResultException(IapResult.IAP_ERROR_DATA_PARSING);
                        } else {
                            // The listener is stored only once the Intent is ready, just before
                            // the activity starts, so handlePurchaseResult reports to this flow.
                            helper.purchaseListener = this.listener;
                            activity.startActivityForResult(purchaseIntent, requestCode);
                            return;
                        }
                    }
                    // Unlike setup and consume, security and update codes are not special-cased
                    // here; every non-success code becomes onError.
                    throw new IapHelper.ResultException(IapResult.fromCode(response));
                }
            } catch (Throwable e) {
                this.helper.postError(this.handler, this.listener, e);
            }
        }
    }
}
