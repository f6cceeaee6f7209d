/*
 * Runs one Play Store billing operation inside a fullscreen activity: querying owned items, buying
 * one, or consuming some. It reports the outcome to PlayStorePurchaseManager and then finishes.
 * onCreate reads the process id and its extras, validates them, reads the license key, creates a
 * BillingHelper and binds to the Play billing service. setupListener, given to the helper's
 * connection, starts an inventory query on a worker thread, and the query listener then branches
 * on the process. A query turns owned purchases into a receipt string; a purchase fetches a server
 * billing token and then launches the Play buy screen; a consume matches owned purchases to the
 * receipt's order ids and consumes them on another thread. onError picks the manager callback by
 * process, and onDestroy unbinds and disposes the helper.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingPayloads;
import com.dranoto.sdk.billing.BillingRequestBase;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.AppUtils.ResourceUtils;
import com.dranoto.sdk.util.ApiBase.SessionState.SessionHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GooglePurchaseActivity extends BillingRequestBase {
    /**
     * Intent extra keys shared by the build*Intent factories and onCreate; EXTRA_CONSUMABLE
     * carries a parcelable ConsumableReceipt.
     */
    private static final String EXTRA_PROCESS = "extra_process";
    private static final String EXTRA_PRODUCT_ID = "extra_product_id";
    private static final String EXTRA_PAYLOAD = "extra_payload";
    private static final String EXTRA_CHANNEL = "extra_channel";
    private static final String EXTRA_CONSUMABLE = "extra_consumable";

    /**
     * Values stored under EXTRA_PROCESS. onCreate, the inventory listener and onError all switch
     * on them, and onCreate logs any other value as an invalid launch.
     */
    private static final int PROCESS_QUERY = 0;
    private static final int PROCESS_PURCHASE = 1;
    private static final int PROCESS_CONSUME = 2;

    /**
     * process id
     */
    int process;

    /**
     * Set by onCreate for a purchase only. productId names the Play item, and payloadJson, built
     * by createJson from the payload and channel extras, goes to both the server request and the
     * buy intent.
     */
    String productId;
    JSONObject payloadJson;

    /**
     * Set by onCreate for a consume; its product ids and order ids decide which owned purchases
     * get consumed.
     */
    ConsumableReceipt consumableReceipt;

    /**
     * Filled from the server's BillingPayload response just before the buy intent is launched, so
     * it is in place when purchaseListener later reads it.
     */
    String billingToken;

    /**
     * Created in onCreate with the license key; it stays null if onCreate returns first, for
     * example on bad extras or an empty key.
     */
    BillingHelper billingHelper;

    /**
     * Cached by getPurchaseManager from the PurchaseManager singleton.
     */
    private PlayStorePurchaseManager purchaseManager;

    // Callback for when a purchase is finished
    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // A failed result goes straight to onError with its code and message. On success, the
            // purchase's originalJson and billingToken pass through encryptRequest, the resulting
            // string reaches the manager as a PurchaseResult, and the activity finishes; any
            // exception on that path reports error code 10 instead.
            if (result.isFailure()) {
                onError(result.response, result.message);
                return;
            }
            try {
                final String payloads = encryptRequest(billingToken, purchase.originalJson);
                getPurchaseManager().handlePurchaseResult(
                        new BillingCallback.PurchaseResult(payloads));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                handleErrorCode(10);
            }
        }
    };

    // Called once billing setup finishes; queries the inventory and continues with the requested process.
    BillingHelper.OnSetupFinishedListener setupListener = new BillingHelper.OnSetupFinishedListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            // Only a successful setup builds the inventory listener and starts the query; a failed
            // setup goes to onError with the setup result's code and message.
            if (!result.isFailure()) {
                final BillingHelper.QueryInventoryListener queryListener = new BillingHelper.QueryInventoryListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                        if (result.isFailure()) {
                            onError(result.response, result.message);
                            return;
                        }
                        switch (process) {
                            case PROCESS_QUERY:
                                // serverResponse stays null when nothing is owned, so an empty
                                // inventory is reported as a QueryResult built from null rather
                                // than as an error. Either way the manager is called and the
                                // activity finishes.
                                String serverResponse = null;
                                if (inv.getProductIds().size() > 0) {
                                    JSONArray payloads = new JSONArray();
                                    try {
                                        // Each owned product's raw originalJson is parsed back
                                        // into a JSONObject and collected. The array and the
                                        // session's user token then form the receipt string under
                                        // the "google" store name. A parse or build failure
                                        // reports code 20 and returns before the manager is
                                        // called.
                                        for (final String sku: inv.getProductIds()) {
                                            Purchase item = inv.getPurchase(sku);
                                            JSONObject data = new JSONObject(item.originalJson);
                                            payloads.put(data);
                                        }
                                        serverResponse = BillingPayloads.getConsumableReceipt(
                                                "google",
                                                payloads, SessionHolder.getInstance().userToken);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handleErrorCode(20);
                                        return;
                                    }
                                    Logger.logDebug("GooglePurchaseActivity",
                                            "onQueryInventoryFinished: " + payloads.toString());
                                }
                                getPurchaseManager().handleQueryResult(
                                        new BillingCallback.QueryResult(serverResponse));
                                finish();
                                break;
                            case PROCESS_PURCHASE:
                                // A purchase first asks the server for a billing payload for this
                                // product and payloadJson; only a successful response goes on to
                                // the Play buy flow.
                                new BillingPayload("google", productId,
                                        payloadJson).execute(new Request.OnRequestListener() {
                                    @Override
                                    public void onSuccess(Request request) {
                                        // The cast holds because this listener is attached to the
                                        // BillingPayload request created just above.
                                        final BillingPayload response = (BillingPayload) request;
                                        if (response.isSuccess()) {
                                            billingToken = response.data.billing_token;
                                            try {
                                                // Start the purchase
                                                BillingHelper helper = billingHelper;
                                                String extraData = payloadJson.toString();
                                                // A BillingResultException thrown anywhere in this
                                                // block is caught below and mapped to a purchase
                                                // result.
                                                helper.checkNotDisposed();
                                                helper.checkSetupDone("launchPurchaseFlow");
                                                helper.flagStartAsync("launchPurchaseFlow");
                                                if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                                                    BillingResult subsResult = new BillingResult(-1009,
                                                            "Subscriptions are not available.");
                                                    helper.flagEndAsync();
                                                    if (purchaseListener != null) {
                                                        purchaseListener.onPurchaseFinished(subsResult, null);
                                                    }
                                                    return;
                                                }
                                                try {
                                                    helper.logDebug("Constructing buy intent for " + productId
                                                            + ", item type: inapp");
                                                    // getBuyIntent receives billing API version 3, this
                                                    // app's package name, the product id, item type
                                                    // "inapp" and payloadJson as the developer payload.
                                                    Bundle buyIntentBundle = helper.service.getBuyIntent(3,
                                                            helper.context.getPackageName(), productId, "inapp",
                                                            extraData);
                                                    int responseCode = helper.getResponseCodeFromBundle(buyIntentBundle);
                                                    // Any response code other than 0 ends the async
                                                    // operation and reports "Unable to buy item" with
                                                    // the Play code through purchaseListener.
                                                    if (responseCode != 0) {
                                                        helper.logError("Unable to buy item, Error response: "
                                                                + BillingHelper.getResponseDesc(responseCode));
                                                        helper.flagEndAsync();
                                                        BillingResult buyResult = new BillingResult(responseCode,
                                                                "Unable to buy item");
                                                        if (purchaseListener != null) {
                                                            purchaseListener.onPurchaseFinished(buyResult, null);
                                                        }
                                                        return;
                                                    }
                                                    // The bundle's BUY_INTENT PendingIntent opens the
                                                    // Play purchase screen, and its result comes back to
                                                    // onActivityResult with request code 1001.
                                                    PendingIntent pendingIntent =
                                                            (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                                    helper.logDebug("Launching buy intent for " + productId
                                                            + ". Request code: 1001");
                                                    // The helper records the request code, listener and
                                                    // item type, so it holds them when onActivityResult
                                                    // later passes the result to it.
                                                    helper.requestCode = 1001;
                                                    helper.purchaseListener = purchaseListener;
                                                    helper.purchasingItemType = "inapp";
                                                    GooglePurchaseActivity.this.startIntentSenderForResult(
                                                            pendingIntent.getIntentSender(), 1001, new Intent(),
                                                            0, 0, 0);
                                                } catch (IntentSender.SendIntentException e) {
                                                    helper.logError(
                                                            "SendIntentException while launching purchase flow for sku "
                                                                    + productId);
                                                    e.printStackTrace();
                                                    helper.flagEndAsync();
                                                    BillingResult sendResult = new BillingResult(-1004,
                                                            "Failed to send intent.");
                                                    if (purchaseListener != null) {
                                                        purchaseListener.onPurchaseFinished(sendResult, null);
                                                    }
                                                } catch (RemoteException e) {
                                                    helper.logError(
                                                            "RemoteException while launching purchase flow for sku "
                                                                    + productId);
                                                    e.printStackTrace();
                                                    helper.flagEndAsync();
                                                    BillingResult remoteResult = new BillingResult(-1001,
                                                            "Remote exception while starting purchase flow");
                                                    if (purchaseListener != null) {
                                                        purchaseListener.onPurchaseFinished(remoteResult, null);
                                                    }
                                                }
                                            } catch (BillingResultException ex) {
                                                ex.printStackTrace();
                                                // Maps helper exceptions to purchase results. -1103
                                                // is dropped when
                                                // PurchaseManager.isIgnoreExceptionAlreadyProgress()
                                                // is true, and then nothing is reported and this
                                                // code doesn't finish the activity. -1102 becomes
                                                // -1005, -1100 becomes 3, and any other code is
                                                // passed on unchanged.
                                                if (ex.result.response == -1103 &&
                                                        PurchaseManager.isIgnoreExceptionAlreadyProgress()) {
                                                    // Do nothing
                                                } else if (ex.result.response == -1102) {
                                                    purchaseListener.onPurchaseFinished(new BillingResult(
                                                            -1005, ex.getMessage()), null);
                                                } else if (ex.result.response == -1100) {
                                                    purchaseListener.onPurchaseFinished(new BillingResult(
                                                            3, ex.getMessage()), null);
                                                } else {
                                                    purchaseListener.onPurchaseFinished(ex.result, null);
                                                }
                                            }
                                        } else {
                                            // A server rejection is reported as 1001 with a
                                            // message of the form "<result>:<message>".
                                            GooglePurchaseActivity.this.onError(1001, response.getResult() +
                                                    ":" + response.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onError(Request request) {
                                        // A failed server request reports error code 1002.
                                        handleErrorCode(1002);
                                    }
                                });
                                break;
                            case PROCESS_CONSUME:
                                // Collects owned purchases whose order id matches, ignoring case,
                                // the receipt's order id for the same product.
                                final List<String> productIds = inv.getProductIds();
                                List<Purchase> purchases = new ArrayList<>();
                                // Loops over whichever side is smaller. With 1 owned product and 3
                                // receipt entries it checks the 1 inventory id; with equal counts
                                // it walks the receipt ids instead.
                                if (productIds.size() < consumableReceipt.size()) {
                                    for (String productId: productIds) {
                                        final Purchase purchase = inv.getPurchase(productId);
                                        if ((purchase.orderId != null) &&
                                                purchase.orderId.equalsIgnoreCase(consumableReceipt.getOrderId(productId))) {
                                            purchases.add(purchase);
                                        }
                                    }
                                } else {
                                    for (String productId: consumableReceipt.getProductIdSet()) {
                                        final Purchase purchase = inv.getPurchase(productId);
                                        // A receipt id need not be in the inventory, so a null
                                        // purchase is skipped here.
                                        if ((purchase != null) && (purchase.orderId != null) &&
                                                purchase.orderId.equalsIgnoreCase(consumableReceipt.getOrderId(productId))) {
                                            purchases.add(purchase);
                                        }
                                    }
                                }
                                if (purchases.size() == 0) {
                                    // No matching purchase in the inventory.
                                    handleErrorCode(12);
                                } else {
                                    final BillingHelper.OnConsumeFinishedListener consumeListener =
                                            new BillingHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(final List<BillingResult> results) {
                                            // Only the success count is reported. For example, 3
                                            // results with 2 successes give ConsumeResult(2), and
                                            // no successes give 0 rather than an error.
                                            int successCount = 0;
                                            for (BillingResult result: results) {
                                                if (result.isSuccess()) {
                                                    successCount++;
                                                }
                                            }
                                            getPurchaseManager().handleConsumeResult(
                                                    new BillingCallback.ConsumeResult(successCount));
                                            finish();
                                        }
                                    };
                                    try {
                                        BillingHelper helper = billingHelper;
                                        helper.checkNotDisposed();
                                        helper.checkSetupDone("consume");
                                        // The Handler is created on the thread running this
                                        // listener, and ConsumeTask gets it along with
                                        // consumeListener before the worker thread starts.
                                        Handler handler = new Handler();
                                        helper.flagStartAsync("consume");
                                        new Thread(new BillingHelper.ConsumeTask(helper, purchases, handler,
                                                consumeListener)).start();
                                    } catch (BillingResultException ex) {
                                        // If starting the consume fails, the same -1103 ignore
                                        // rule applies; any other code reports ConsumeResult(0)
                                        // and finishes.
                                        ex.printStackTrace();
                                        if (ex.result.response == -1103 &&
                                                PurchaseManager.isIgnoreExceptionAlreadyProgress()) {
                                            // Do nothing
                                        } else {
                                            getPurchaseManager().handleConsumeResult(
                                                    new BillingCallback.ConsumeResult(0));
                                            finish();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                };
                try {
                    BillingHelper helper = billingHelper;
                    // The inventory query follows the same order: handler, checks, async flag,
                    // then a QueryInventoryTask on a new thread that is given queryListener.
                    Handler handler = new Handler();
                    helper.checkNotDisposed();
                    helper.checkSetupDone("queryInventory");
                    helper.flagStartAsync("refresh inventory");
                    new Thread(new BillingHelper.QueryInventoryTask(helper, queryListener, handler)).start();
                } catch (BillingResultException ex) {
                    ex.printStackTrace();
                    if (ex.result.response == -1103 &&
                            PurchaseManager.isIgnoreExceptionAlreadyProgress()) {
                        // Do nothing
                    } else {
                        // With a -1103 code and the ignore flag set, nothing is reported. Any
                        // other failure goes through the query listener with a null inventory,
                        // which finishes the activity via onError.
                        queryListener.onQueryInventoryFinished(ex.result, null);
                    }
                }
            } else {
                onError(result.response, result.message);
            }
        }
    };

    /**
     * Lazily fetches and caches the PurchaseManager singleton; the cast throws ClassCastException
     * if that singleton is not a PlayStorePurchaseManager.
     */
    final PlayStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = (PlayStorePurchaseManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    /**
     * payload travels as EXTRA_PAYLOAD and channel as EXTRA_CHANNEL. onCreate passes both to
     * createJson.
     */
    static Intent buildPurchaseIntent(
            Activity activity, String productId, String payload, String channel) {
        return createFullscreenIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_CHANNEL, channel);
    }

    /**
     * Query intents carry only the process id, since a query needs no other input.
     */
    static Intent buildQueryIntent(Activity activity) {
        return createFullscreenIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_QUERY);
    }

    /**
     * The receipt travels as a parcelable extra, and onCreate rejects it if it is missing or
     * empty.
     */
    static Intent buildConsumeIntent(Activity activity, ConsumableReceipt consumableReceipt) {
        return createFullscreenIntent(activity)
                .setClass(activity, GooglePurchaseActivity.class)
                .putExtra(EXTRA_PROCESS, PROCESS_CONSUME)
                .putExtra(EXTRA_CONSUMABLE, consumableReceipt);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs: getIntent still returns the original launch intent, so the process and extras
        // are not replaced.
        Logger.logDebug("GooglePurchaseActivity", "onNewIntent: ");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The process must be read before anything can fail, because onError routes on
        // it.
        process = getIntent().getIntExtra(EXTRA_PROCESS, -1);
        // Each process checks its own extras. A purchase needs productId, payload and channel, and
        // a consume needs a non-empty receipt; missing input reports code 2, and a query needs
        // nothing.
        switch (process) {
            case PROCESS_PURCHASE:
                productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
                String payload = getIntent().getStringExtra(EXTRA_PAYLOAD);
                String channel = getIntent().getStringExtra(EXTRA_CHANNEL);
                if ((productId == null) || (payload == null) || (channel == null)) {
                    handleErrorCode(2);
                    return;
                }
                try {
                    payloadJson = createJson(payload, channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A payload that createJson cannot turn into JSON fails with error 3.
                    handleErrorCode(3);
                    return;
                }
                break;
            case PROCESS_QUERY:
                break;
            case PROCESS_CONSUME:
                consumableReceipt = getIntent().getParcelableExtra(EXTRA_CONSUMABLE);
                if ((consumableReceipt == null) || consumableReceipt.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }
                break;
            default:
                Logger.logErrorAlways("GooglePurchaseActivity",
                        "onCreate: invalid call activity");
                finish();
                break;
        }

        // The Play license key comes from the string resource "google_license_key"; a null or
        // empty value reports code 5 before any helper is created.
        final String key = ResourceUtils.getString(
                this, "google_license_key");
        if (TextUtils.isEmpty(key)) {
            handleErrorCode(5);
            return;
        }

        try {
            // Create the helper, passing it our context and the public key to verify signatures with
            billingHelper = new BillingHelper(getApplication(), key);

            // enable debug logging outside release mode
            if (!Constants.isReleaseMode()) {
                billingHelper.checkNotDisposed();
                billingHelper.debugLog = true;
            }

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            BillingHelper helper = billingHelper;
            // A helper that is already set up throws -1101, which the catch below reports like any
            // other failure here.
            helper.checkNotDisposed();
            if (helper.setupDone) {
                throw new BillingResultException(-1101, "IAB helper is already set up.");
            }
            helper.logDebug("Starting in-app billing setup.");
            // setupListener is given to the helper's SetupConnection, which is the connection
            // bound below.
            helper.serviceConnection = new BillingHelper.SetupConnection(helper, setupListener);
            // Limiting the intent to the Play Store package makes it explicit, as bindService
            // requires.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            List<ResolveInfo> services = helper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
            // If the billing service resolves, binding starts and onCreate returns while setup
            // continues asynchronously; otherwise setupListener is called directly with code 3.
            if (services != null && !services.isEmpty()) {
                helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            if (setupListener != null) {
                setupListener.onSetupFinished(new BillingResult(3,
                        "Billing service unavailable on device."));
            }
        } catch (Exception e) {
            // Any exception in setup, including -1101 above, is reported as the same code 3
            // "Billing service unavailable" result through setupListener.
            e.printStackTrace();
            setupListener.onSetupFinished(new BillingResult(3,
                    "Billing service unavailable on device."));
        }
    }

    @Override
    public final void onError(int response, String extraMessage) {
        // Sends the error to the manager callback for the current process. For any other process
        // nothing is reported, but the activity still finishes.
        switch (process) {
            case PROCESS_PURCHASE:
                getPurchaseManager().handlePurchaseResult(
                        new BillingCallback.PurchaseResult(response, extraMessage));
                break;
            case PROCESS_QUERY:
                getPurchaseManager().handleQueryResult(
                        new BillingCallback.QueryResult(response, extraMessage));
                break;
            case PROCESS_CONSUME:
                getPurchaseManager().handleConsumeResult(
                        new BillingCallback.ConsumeResult(response, extraMessage));
                break;
        }
        finish();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is reported as handled and never reaches a view, so the screen ignores input
        // while billing runs.
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("GooglePurchaseActivity",
                "onActivityResult: " + resultCode);
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // dispose the billing helper and unbind from the billing service
        if (billingHelper != null) {
            BillingHelper helper = billingHelper;
            helper.logDebug("Disposing.");
            // Marks setup undone, unbinds the connection if a context remains, then flags the
            // helper disposed. It also drops the helper's context, connection, service and
            // purchaseListener references, so it holds nothing from this destroyed activity.
            helper.setupDone = false;
            if (helper.serviceConnection != null) {
                helper.logDebug("Unbinding from service.");
                if (helper.context != null) {
                    try {
                        // Exceptions from unbindService are swallowed so the references below are
                        // still cleared.
                        helper.context.unbindService(helper.serviceConnection);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
        }
    }
}
