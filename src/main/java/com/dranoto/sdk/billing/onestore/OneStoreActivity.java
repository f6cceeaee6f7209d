/*
 * Runs one OneStore in-app billing operation per launch and reports the outcome to the shared
 * OneStorePurchaseManager before finishing: querying owned consumables (process 0), buying one
 * product (1) or consuming receipts (2). onCreate checks the intent extras and the
 * onestore_public_key resource, builds nested listeners, then binds the billing service. Each
 * stage starts the next: connection, then setup request, then either a purchases query or a
 * product details query, then a server payload request, then the purchase flow. Each store request
 * runs on its own new single-thread executor and is handed a Handler created on the calling thread
 * plus the listener for the next stage. Failures at any stage go to onError or handleErrorCode,
 * and processType chooses which manager handler receives the result.
 */
package com.dranoto.sdk.billing.onestore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.billing.sdk.iap.IapHelper;
import com.billing.sdk.iap.IapResult;
import com.billing.sdk.iap.ProductDetails;
import com.billing.sdk.iap.Purchase;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingPayloads;
import com.dranoto.sdk.billing.BillingRequestBase;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.ApiBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OneStoreActivity extends BillingRequestBase {

    /**
     * Created in onCreate only after the public key is found, so it stays null when onCreate stops
     * earlier; onDestroy checks for that before unbinding.
     */
    IapHelper purchaseClient;
    private OneStorePurchaseManager purchaseManager;

    private String productId;
    /**
     * Set from the server payload response just before the purchase flow is launched, and read
     * back in onPurchase to build the receipt.
     */
    private String billingToken;

    /**
     * 0 for query, 1 for purchase, 2 for consume, or -1 when the extra is absent; the same value
     * selects the branch in onCreate, in the setup and details listeners, and in onError.
     */
    int processType;
    /**
     * Built from the payload and channel extras; it is sent to the server with the product id and
     * later passed, as a string, into the purchase flow.
     */
    private JSONObject payloadJson;
    /**
     * Only set in the consume process; its order ids decide which owned purchases get consumed.
     */
    ConsumableReceipt consumableReceipt;

    /**
     * Fetches the shared PurchaseManager once and caches it; the cast throws ClassCastException
     * unless the shared instance is a OneStorePurchaseManager.
     */
    final OneStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null)
            purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
        return purchaseManager;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields -1, which falls through to the default branch.
        processType = getIntent().getIntExtra("extra_process", -1);
        switch (processType) {
            // The query process needs no extras beyond the process number.
            case 0:
                break;
            case 1:
                productId = getIntent().getStringExtra("extra_product_id");
                final String payload = getIntent().getStringExtra("extra_payload");
                final String channel = getIntent().getStringExtra("extra_channel");
                // All three extras are required, and a missing one reports code 2 before any key
                // lookup or service binding happens.
                if (productId == null || payload == null || channel == null) {
                    handleErrorCode(2);
                    return;
                }
                try {
                    // createJson merges the payload and channel into one object; a JSONException
                    // reports code 3 and stops setup.
                    payloadJson = createJson(payload, channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleErrorCode(3);
                    return;
                }
                break;
            case 2:
                consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
                // A null or empty receipt reports code 2, because there would be no order ids to
                // match owned purchases against.
                if (consumableReceipt == null || consumableReceipt.isEmpty()) {
                    handleErrorCode(2);
                    return;
                }
                break;
            // onError has no case for an unknown type, so this branch logs and finishes
            // directly.
            default:
                Logger.logErrorAlways("OneStoreActivity", "onCreate: invalid call activity");
                finish();
                return;
        }

        // The key is looked up in app resources by name; when it is null or empty, IapHelper is
        // never built and code 5 is reported.
        final String onestorePublicKey = AppUtils.ResourceUtils.getString(this, "onestore_public_key");
        if (TextUtils.isEmpty(onestorePublicKey)) {
            handleErrorCode(5);
            return;
        }

        // Built before the listeners, because each of them starts its request through
        // purchaseClient.
        purchaseClient = new IapHelper(this, onestorePublicKey);

        // Receives the outcome of the purchase flow that is launched from the server payload
        // success path further down.
        final IapHelper.PurchaseListener purchaseListener = new IapHelper.PurchaseListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                Logger.logInfoAlways("OneStoreActivity", "launchPurchaseFlowAsync onSuccess");
                Logger.logDebug("OneStoreActivity", "launchPurchaseFlowAsync onSuccess, " + purchase.toString());

                // billingToken was set in the payload response before the purchase flow started,
                // so the receipt pairs the server token with purchase.originalJson. Any exception here,
                // including one from the handler, is reported as 10.
                try {
                    final BillingCallback.PurchaseResult result = new BillingCallback.PurchaseResult(
                            encryptRequest(billingToken, purchase.originalJson));
                    getPurchaseManager().handlePurchaseResult(result);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleErrorCode(10);
                }
            }

            @Override
            public void onError(IapResult result) {
                Logger.logError("OneStoreActivity", "launchPurchaseFlowAsync onError, " + result.toString());
                // The store's code and message in result.code and result.description are passed on
                // unchanged. The fixed codes in these listeners stay the same across every stage:
                // 500 from onRemoteFailure(), 510 from onSignatureFailure() and 520 from
                // onUpdateRequired().
                OneStoreActivity.this.onError(result.code, result.description);
            }

            @Override
            public void onRemoteFailure() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                handleErrorCode(500);
            }

            @Override
            public void onSignatureFailure() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                handleErrorCode(510);
            }

            @Override
            public void onUpdateRequired() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                // Opens the store app's update or install flow and then still reports 520, so the
                // current operation ends with that code.
                IapHelper.launchUpdateOrInstallFlow(OneStoreActivity.this);
                handleErrorCode(520);
            }
        };

        // Used only by the purchase process: once the details for the single requested id arrive,
        // it asks the server for a billing payload and, if that succeeds, launches the purchase
        // flow.
        final IapHelper.ProductDetailsListener productDetailsListener = new IapHelper.ProductDetailsListener() {
            @Override
            public void onProductDetails(List<ProductDetails> detailsList) {
                Logger.logDebug("OneStoreActivity", "onSuccess: " + detailsList.get(0));
                // Only the first entry is read, since the details request built in onSetupFinished
                // carries exactly one product id.
                final ProductDetails productDetails = detailsList.get(0);

                // Only process 1 queries product details, so no other case is handled here.
                switch (processType) {
                    case 1:
                        // The server request carries the store name, the product id from the
                        // intent and the payload JSON built in onCreate.
                        final BillingPayload billingPayload = new BillingPayload("onestore", productId, payloadJson);
                        billingPayload.execute(new Request.OnRequestListener() {
                            @Override
                            public void onError(Request request) {
                                final BillingPayload payload = (BillingPayload) request;
                                // A transport failure reports 1002 and a server refusal reports
                                // 1001. Both messages have the form "result:message".
                                OneStoreActivity.this.onError(1002, payload.getResult() + ":" + payload.getMessage());
                            }

                            @Override
                            public void onSuccess(Request request) {
                                final BillingPayload payload = (BillingPayload) request;
                                if (payload.isSuccess()) {
                                    // Stored before the launch so that onPurchase can pair this
                                    // token with the store's receipt.
                                    billingToken = payload.data.billing_token;
                                    if (purchaseListener != null) {
                                        final Handler handler = new Handler();
                                        // Title and type come from the fetched details rather than
                                        // from the intent, and payloadJson is passed to the store
                                        // again as a string.
                                        Executors.newSingleThreadExecutor().execute(new IapHelper.LaunchPurchaseFlowRequest(
                                                purchaseClient,
                                                OneStoreActivity.this,
                                                productDetails.productId,
                                                productDetails.title,
                                                productDetails.type,
                                                payloadJson.toString(),
                                                "",
                                                purchaseListener,
                                                handler));
                                    }
                                } else {
                                    OneStoreActivity.this.onError(1001, payload.getResult() + ":" + payload.getMessage());
                                }
                            }
                        });
                        break;
                }
            }

            @Override
            public void onError(IapResult result) {
                Logger.logDebug("OneStoreActivity", "onError: " + result.code + " / " + result.description);
                OneStoreActivity.this.onError(result.code, result.description);
            }

            @Override
            public void onRemoteFailure() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorRemoteException: ");
                handleErrorCode(500);
            }

            @Override
            public void onSignatureFailure() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorSecurityException: ");
                handleErrorCode(510);
            }

            @Override
            public void onUpdateRequired() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorNeedUpdateException: ");
                IapHelper.launchUpdateOrInstallFlow(OneStoreActivity.this);
                handleErrorCode(520);
            }
        };

        // Runs once the service is connected and the setup request completes; processes 0 and 2
        // both query owned purchases and split inside onPurchases, while process 1 queries details
        // for its one product.
        final IapHelper.SetupListener setupListener = new IapHelper.SetupListener() {
            @Override
            public void onSetupFinished() {
                Logger.logInfoAlways("OneStoreActivity", "isBillingSupportedAsync onSuccess");
                switch (processType) {
                    case 0:
                    case 2:
                        final IapHelper.PurchasesListener purchasesListener = new IapHelper.PurchasesListener() {
                            @Override
                            public void onPurchases(List<Purchase> purchases) {
                                // Query process: the original JSON of every owned purchase goes
                                // into one array, which BillingPayloads turns into a receipt
                                // string together with the session's user token.
                                if (processType == 0) {
                                    Logger.logDebug("OneStoreActivity", "queryPurchasesAsync onSuccess, " + purchases.toString());
                                    Logger.logInfoAlways("OneStoreActivity", "queryPurchasesAsync onSuccess");

                                    String consume = null;
                                    // With no owned purchases, consume stays null and a
                                    // QueryResult holding null is still delivered before
                                    // finishing.
                                    if (purchases.size() > 0) {
                                        final JSONArray jsonArray = new JSONArray();
                                        try {
                                            for (Purchase purchase : purchases)
                                                jsonArray.put(new JSONObject(purchase.originalJson));
                                            consume = BillingPayloads.getConsumableReceipt("onestore", jsonArray, ApiBase.SessionState.SessionHolder.getInstance().userToken);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handleErrorCode(20);
                                            return;
                                        }
                                        Logger.logInfoAlways("OneStoreActivity", "onQueryInventoryFinished");
                                    }
                                    getPurchaseManager().handleQueryResult(new BillingCallback.QueryResult(consume));
                                    finish();
                                } else {
                                    // Keeps a purchase only when its order id matches, ignoring
                                    // case, the order id the receipt returns for that purchase's
                                    // product id.
                                    final List<Purchase> targetPurchases = new ArrayList<>();
                                    for (Purchase purchase : purchases)
                                        if (purchase.orderId != null && purchase.orderId.equalsIgnoreCase(consumableReceipt.getOrderId(purchase.productId)))
                                            targetPurchases.add(purchase);

                                    // When no owned purchase matches the receipt, code 12 is
                                    // reported and no consume request is sent.
                                    if (targetPurchases.size() == 0) {
                                        handleErrorCode(12);
                                        return;
                                    }
                                    // The number of consume callbacks that checkCompletion waits
                                    // for.
                                    final int size = targetPurchases.size();
                                    // finishes once every consume request has reported back
                                    final IapHelper.ConsumeListener consumeListener = new IapHelper.ConsumeListener() {
                                        // Each consume callback increments exactly one of these
                                        // two counters, so their sum reaches size once, on the
                                        // last callback.
                                        int successCount;
                                        int failureCount;

                                        @Override
                                        public void onConsumed() {
                                            ++successCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void onRemoteFailure() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void onSignatureFailure() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void onUpdateRequired() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void onError(IapResult result) {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        private void checkCompletion() {
                                            // For example, with 3 matching purchases, 2 consumed
                                            // and 1 remote failure, the third callback makes the
                                            // sum 3 and ConsumeResult(2) is delivered; failures
                                            // are counted but only the success count is passed on.
                                            if (successCount + failureCount == size) {
                                                getPurchaseManager().handleConsumeResult(new BillingCallback.ConsumeResult(successCount));
                                                finish();
                                            }
                                        }
                                    };
                                    // One consume request per matching purchase, each on its own
                                    // executor with its own Handler, all sharing the single
                                    // consumeListener and its counters.
                                    for (Purchase purchase : targetPurchases) {
                                        final Handler consumeHandler = new Handler();
                                        Executors.newSingleThreadExecutor().execute(new IapHelper.ConsumeRequest(purchaseClient, purchase, consumeHandler, consumeListener));
                                    }
                                }
                            }

                            @Override
                            public void onError(IapResult result) {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, " + result.toString());
                                OneStoreActivity.this.onError(result.code, result.description);
                            }

                            @Override
                            public void onRemoteFailure() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                                handleErrorCode(500);
                            }

                            @Override
                            public void onSignatureFailure() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                                handleErrorCode(510);
                            }

                            @Override
                            public void onUpdateRequired() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                                IapHelper.launchUpdateOrInstallFlow(OneStoreActivity.this);
                                handleErrorCode(520);
                            }
                        };
                        // Only the IN_APP product type is queried, both for the query process and
                        // for consume matching.
                        final String queryType = IapHelper.ProductType.IN_APP.type;
                        final Handler queryHandler = new Handler();
                        Executors.newSingleThreadExecutor().execute(new IapHelper.QueryPurchasesRequest(purchaseClient, queryType, queryHandler, purchasesListener));
                        break;
                    case 1:
                        // The details request is built from the single product id taken from the
                        // intent.
                        final ArrayList<String> productIds = new ArrayList<>();
                        productIds.add(productId);
                        final String detailsType = IapHelper.ProductType.IN_APP.type;
                        final Handler detailsHandler = new Handler();
                        Executors.newSingleThreadExecutor().execute(new IapHelper.QueryProductDetailsRequest(purchaseClient, productIds, detailsType, detailsHandler, productDetailsListener));
                        break;
                }
            }

            @Override
            public void onError(IapResult result) {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, " + result.toString());
                OneStoreActivity.this.onError(result.code, result.description);
            }

            @Override
            public void onRemoteFailure() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                handleErrorCode(500);
            }

            @Override
            public void onSignatureFailure() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                handleErrorCode(510);
            }

            @Override
            public void onUpdateRequired() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                IapHelper.launchUpdateOrInstallFlow(OneStoreActivity.this);
                handleErrorCode(520);
            }
        };

        // Links binding to the setup step: a connection starts the setup request, a disconnect
        // reports code 1, and a failed bind opens the update flow and reports 520.
        final IapHelper.ConnectionListener connectionListener = new IapHelper.ConnectionListener() {
            @Override
            public void onServiceConnected() {
                Logger.logInfoAlways("OneStoreActivity", "Service connected");
                final Handler handler = new Handler();
                Executors.newSingleThreadExecutor().execute(new IapHelper.SetupRequest(purchaseClient, handler, setupListener));
            }

            @Override
            public void onServiceDisconnected() {
                Logger.logInfoAlways("OneStoreActivity", "Service disconnected");
                handleErrorCode(1);
            }

            @Override
            public void onBindFailed() {
                Logger.logErrorAlways("OneStoreActivity", "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                IapHelper.launchUpdateOrInstallFlow(OneStoreActivity.this);
                handleErrorCode(520);
            }
        };

        // bind the purchase client to the in-app purchase service
        final IapHelper client = purchaseClient;
        // The connection is stored on the client before binding, because onDestroy unbinds through
        // client.serviceConnection and skips when it is null.
        client.serviceConnection = new IapHelper.BillingServiceConnection(client, connectionListener);
        try {
            final Context context = client.context;
            final Intent intent = new Intent();
            // The explicit component and action target the store's billing service; when
            // resolveService finds no match, a ClassNotFoundException is thrown on purpose so the
            // catch routes to onBindFailed.
            intent.setComponent(new ComponentName("com.skt.skaf.OA00018282",
                    "com.onestore.extern.iap.InAppPurchaseService"));
            intent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
            if (client.context.getPackageManager().resolveService(intent, 0) == null) {
                throw new ClassNotFoundException();
            }
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then arrives
            // through client.serviceConnection.
            context.bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (ClassNotFoundException e) {
            connectionListener.onBindFailed();
        }
    }

    @Override
    public final void onError(int resultCode, String message) {
        switch (processType) {
            case 0:
                getPurchaseManager().handleQueryResult(new BillingCallback.QueryResult(resultCode, message));
                break;
            case 1:
                getPurchaseManager().handlePurchaseResult(new BillingCallback.PurchaseResult(resultCode, message));
                break;
            case 2:
                getPurchaseManager().handleConsumeResult(new BillingCallback.ConsumeResult(resultCode, message));
                break;
        }
        finish();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.logInfo("OneStoreActivity", "onActivityResult resultCode " + resultCode);
        // Only request code 1001 is handled. A RESULT_OK result goes to
        // purchaseClient.handlePurchaseResult; when that returns false, or the result is not
        // RESULT_OK, this method finishes the activity without passing any result to the manager.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                final boolean handlePurchaseData = purchaseClient.handlePurchaseResult(data);
                if (!handlePurchaseData) {
                    Logger.logErrorAlways("OneStoreActivity", "onActivityResult handlePurchaseData false ");
                    finish();
                }
            } else {
                Logger.logErrorAlways("OneStoreActivity", "onActivityResult user canceled");
                finish();
            }
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // purchaseClient is null when onCreate stopped before the key check passed, so there is no
        // binding to release.
        if (purchaseClient == null) {
            Logger.logInfoAlways("OneStoreActivity", "PurchaseClient is not initialized");
            return;
        }

        final IapHelper client = purchaseClient;
        // Unbind errors are only logged; the context, connection and service are then cleared, so
        // a later pass finds serviceConnection null and skips this block.
        if (client.context != null && client.serviceConnection != null) {
            try {
                client.context.unbindService(client.serviceConnection);
            } catch (Exception e) {
                Log.d("PurchaseClient", e.toString());
            }
            client.context = null;
            client.serviceConnection = null;
            client.service = null;
        }
    }

    // swallows all touch events
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * The extra keys and process numbers set here must match what onCreate reads; the base intent
     * comes from createFullscreenIntent, with the class set to this activity.
     */
    static Intent createPurchaseIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String payload, @NonNull String channel) {
        return createFullscreenIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", payload)
                .putExtra("extra_channel", channel);
    }

    /**
     * The query process carries no data beyond its process number.
     */
    static Intent createQueryIntent(@NonNull Activity activity) {
        return createFullscreenIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 0);
    }

    /**
     * The receipt travels as a parcelable extra and is read back with getParcelableExtra in
     * onCreate.
     */
    static Intent createConsumeIntent(@NonNull Activity activity, @NonNull ConsumableReceipt consumableReceipt) {
        return createFullscreenIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 2)
                .putExtra("extra_consumable", consumableReceipt);
    }
}
