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

import com.billing.sdk.iap.c;
import com.billing.sdk.iap.d;
import com.billing.sdk.iap.f;
import com.a.b.a.f$1;
import com.a.b.a.f$2;
import com.a.b.a.f$3;
import com.a.b.a.f$4;
import com.a.b.a.f$5;
import com.a.b.a.f$6;
import com.billing.sdk.iap.g;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingPayloads;
import com.dranoto.sdk.billing.BillingRequestBase;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.SessionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one store billing operation chosen by the "extra_process" extra: 0 queries unconsumed
 * purchases, 1 buys a product and 2 consumes purchases. Every outcome goes to the matching handler
 * on OneStorePurchaseManager, and then the activity finishes.
 */
public final class OneStoreActivity extends BillingRequestBase {

    f purchaseClient;
    private OneStorePurchaseManager purchaseManager;

    private String productId;
    private String billingToken;

    int processType;
    private JSONObject payloadJson;
    ConsumableReceipt consumableReceipt;

    /**
     * Requires PurchaseManager.getInstance() to be a OneStorePurchaseManager, or the cast throws
     * ClassCastException. The instance is looked up once and then cached.
     */
    final OneStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null)
            purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
        return purchaseManager;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as -1 and falls to the default branch. That branch finishes
        // without calling any manager handler.
        processType = getIntent().getIntExtra("extra_process", -1);
        switch (processType) {
            case 0:
                break;
            case 1:
                productId = getIntent().getStringExtra("extra_product_id");
                final String payload = getIntent().getStringExtra("extra_payload");
                final String channel = getIntent().getStringExtra("extra_channel");
                // Extras are checked before the public key, so even a missing key is reported
                // through the handler for this process type.
                if (productId == null || payload == null || channel == null) {
                    deliverError(2);
                    return;
                }
                try {
                    payloadJson = createPayloadJson(payload, channel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    deliverError(3);
                    return;
                }
                break;
            case 2:
                consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
                if (consumableReceipt == null || consumableReceipt.isEmpty()) {
                    deliverError(2);
                    return;
                }
                break;
            // deliverResult has no case for an unknown type, so this branch logs and finishes
            // directly.
            default:
                Logger.logErrorAlways("OneStoreActivity", "onCreate: invalid call activity");
                finish();
                return;
        }

        // Every early return before this line, and the one below, leaves purchaseClient null.
        // onDestroy checks for that.
        final String onestorePublicKey = AppUtils.ResourceUtils.getString(this, "onestore_public_key");
        if (TextUtils.isEmpty(onestorePublicKey)) {
            deliverError(5);
            return;
        }

        purchaseClient = new f(this, onestorePublicKey);

        final f.f_2 purchaseListener = new f.f_2() {
            @Override
            public void a(g purchase) {
                Logger.logInfoAlways("OneStoreActivity", "launchPurchaseFlowAsync onSuccess");
                Logger.logDebug("OneStoreActivity", "launchPurchaseFlowAsync onSuccess, " + purchase.toString());

                // billingToken was set in the payload response before the purchase flow started,
                // so the receipt pairs the server token with purchase.j. Any exception here,
                // including one from the handler, is reported as 10.
                try {
                    final BillingCallback.PurchaseResult result = new BillingCallback.PurchaseResult(
                            getPurchaseReceipt(billingToken, purchase.j));
                    getPurchaseManager().handlePurchaseResult(result);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    deliverError(10);
                }
            }

            @Override
            public void a(d result) {
                Logger.logError("OneStoreActivity", "launchPurchaseFlowAsync onError, " + result.toString());
                // The store's code and message in result.s and result.t are passed on unchanged.
                // The fixed codes in these listeners stay the same across every stage: 500 from
                // b(), 510 from c() and 520 from d().
                deliverResult(result.s, result.t);
            }

            @Override
            public void b() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                deliverError(500);
            }

            @Override
            public void c() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                deliverError(510);
            }

            @Override
            public void d() {
                Logger.logErrorAlways("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                com.a.b.a.a.a(OneStoreActivity.this);
                deliverError(520);
            }
        };

        // Reached only from the case 1 branch of setupListener, so only process type 1 is handled.
        final f.g productDetailsListener = new f.g() {
            @Override
            public void a(List<com.a.b.a.e> detailsList) {
                Logger.logDebug("OneStoreActivity", "onSuccess: " + detailsList.get(0));
                final com.a.b.a.e productDetails = detailsList.get(0);

                switch (processType) {
                    case 1:
                        // The payload is registered with the server before the purchase starts.
                        // The purchase runs only if this request succeeds.
                        final BillingPayload billingPayload = new BillingPayload("onestore", productId, payloadJson);
                        billingPayload.send(new Request.OnRequestListener() {
                            @Override
                            public void onFailure(Request request) {
                                final BillingPayload payload = (BillingPayload) request;
                                // A transport failure reports 1002 and a server refusal reports
                                // 1001. Both messages have the form "errorCode:errorMessage".
                                deliverResult(1002, payload.getErrorCode() + ":" + payload.getErrorMessage());
                            }

                            @Override
                            public void onResponse(Request request) {
                                final BillingPayload payload = (BillingPayload) request;
                                if (payload.isSuccess()) {
                                    billingToken = payload.data.billing_token;
                                    if (purchaseListener != null) {
                                        // new Handler() binds to the Looper of the thread running
                                        // this line. It throws if that thread has none.
                                        final Handler handler = new Handler();
                                        Executors.newSingleThreadExecutor().execute(new f$6(
                                                purchaseClient,
                                                OneStoreActivity.this,
                                                productDetails.a,
                                                productDetails.d,
                                                productDetails.b,
                                                payloadJson.toString(),
                                                "",
                                                purchaseListener,
                                                handler));
                                    }
                                } else {
                                    deliverResult(1001, payload.getErrorCode() + ":" + payload.getErrorMessage());
                                }
                            }
                        });
                        break;
                }
            }

            @Override
            public void a(d result) {
                Logger.logDebug("OneStoreActivity", "onError: " + result.s + " / " + result.t);
                deliverResult(result.s, result.t);
            }

            @Override
            public void b() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorRemoteException: ");
                deliverError(500);
            }

            @Override
            public void c() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorSecurityException: ");
                deliverError(510);
            }

            @Override
            public void d() {
                Logger.logInfoAlways("OneStoreActivity", "onErrorNeedUpdateException: ");
                com.a.b.a.a.a(OneStoreActivity.this);
                deliverError(520);
            }
        };

        // Runs after the service connects. Query and consume share the purchase listing, and
        // purchase first fetches the product details.
        final f.a setupListener = new f.a() {
            @Override
            public void a() {
                Logger.logInfoAlways("OneStoreActivity", "isBillingSupportedAsync onSuccess");
                switch (processType) {
                    case 0:
                    case 2:
                        final f.h purchasesListener = new f.h() {
                            @Override
                            public void a(List<g> purchases) {
                                if (processType == 0) {
                                    Logger.logDebug("OneStoreActivity", "queryPurchasesAsync onSuccess, " + purchases.toString());
                                    Logger.logInfoAlways("OneStoreActivity", "queryPurchasesAsync onSuccess");

                                    // With no purchases, consume stays null and QueryResult(null)
                                    // is still delivered, so an empty inventory counts as success.
                                    String consume = null;
                                    if (purchases.size() > 0) {
                                        final JSONArray jsonArray = new JSONArray();
                                        try {
                                            for (g purchase : purchases)
                                                jsonArray.put(new JSONObject(purchase.j));
                                            // If any one purchase fails to parse, the whole query
                                            // reports 20 and no partial list is sent.
                                            consume = BillingPayloads.getConsumableReceipt("onestore", jsonArray, SessionState.SessionHolder.instance.get().userToken);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            deliverError(20);
                                            return;
                                        }
                                        Logger.logInfoAlways("OneStoreActivity", "onQueryInventoryFinished");
                                    }
                                    getPurchaseManager().handleQueryResult(new BillingCallback.QueryResult(consume));
                                    finish();
                                } else {
                                    // Keeps a purchase only when its field a matches, ignoring
                                    // case, the order id the receipt returns for that purchase's
                                    // field c.
                                    final List<g> targetPurchases = new ArrayList<>();
                                    for (g purchase : purchases)
                                        if (purchase.a != null && purchase.a.equalsIgnoreCase(consumableReceipt.getOrderId(purchase.c)))
                                            targetPurchases.add(purchase);

                                    // No matching purchase means nothing is consumed. The request
                                    // reports 12 instead of a zero count.
                                    if (targetPurchases.size() == 0) {
                                        deliverError(12);
                                        return;
                                    }
                                    // size is fixed before any consume starts. Each callback below
                                    // adds exactly one to a counter, so completion fires once
                                    // every request has reported. For example, with 3 targets, 2
                                    // successes and 1 failure, ConsumeResult(2) is delivered after
                                    // the third report.
                                    final int size = targetPurchases.size();
                                    // finishes once every consume request has reported back
                                    final f.b consumeListener = new f.b() {
                                        int successCount;
                                        int failureCount;

                                        @Override
                                        public void a() {
                                            ++successCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void b() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void c() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void d() {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        @Override
                                        public void a(d result) {
                                            ++failureCount;
                                            checkCompletion();
                                        }

                                        private void checkCompletion() {
                                            if (successCount + failureCount == size) {
                                                getPurchaseManager().handleConsumeResult(new BillingCallback.ConsumeResult(successCount));
                                                finish();
                                            }
                                        }
                                    };
                                    // Each consume gets its own single-thread executor and
                                    // Handler, so the requests are not ordered relative to one
                                    // another.
                                    for (g purchase : targetPurchases) {
                                        final Handler consumeHandler = new Handler();
                                        Executors.newSingleThreadExecutor().execute(new f$5(purchaseClient, purchase, consumeHandler, consumeListener));
                                    }
                                }
                            }

                            @Override
                            public void a(d result) {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, " + result.toString());
                                deliverResult(result.s, result.t);
                            }

                            @Override
                            public void b() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                                deliverError(500);
                            }

                            @Override
                            public void c() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                                deliverError(510);
                            }

                            @Override
                            public void d() {
                                Logger.logErrorAlways("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                                com.a.b.a.a.a(OneStoreActivity.this);
                                deliverError(520);
                            }
                        };
                        // Listing and details both use the IN_APP type.
                        final String queryType = c.a.IN_APP.d;
                        final Handler queryHandler = new Handler();
                        Executors.newSingleThreadExecutor().execute(new f$3(purchaseClient, queryType, queryHandler, purchasesListener));
                        break;
                    case 1:
                        final ArrayList<String> productIds = new ArrayList<>();
                        productIds.add(productId);
                        final String detailsType = c.a.IN_APP.d;
                        final Handler detailsHandler = new Handler();
                        Executors.newSingleThreadExecutor().execute(new f$4(purchaseClient, productIds, detailsType, detailsHandler, productDetailsListener));
                        break;
                }
            }

            @Override
            public void a(d result) {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, " + result.toString());
                deliverResult(result.s, result.t);
            }

            @Override
            public void b() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                deliverError(500);
            }

            @Override
            public void c() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                deliverError(510);
            }

            @Override
            public void d() {
                Logger.logErrorAlways("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                com.a.b.a.a.a(OneStoreActivity.this);
                deliverError(520);
            }
        };

        final f.j connectionListener = new f.j() {
            @Override
            public void a() {
                Logger.logInfoAlways("OneStoreActivity", "Service connected");
                final Handler handler = new Handler();
                Executors.newSingleThreadExecutor().execute(new f$2(purchaseClient, handler, setupListener));
            }

            @Override
            public void b() {
                Logger.logInfoAlways("OneStoreActivity", "Service disconnected");
                // A disconnect at any stage ends the operation with error 1.
                deliverError(1);
            }

            @Override
            public void c() {
                Logger.logErrorAlways("OneStoreActivity", "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                com.a.b.a.a.a(OneStoreActivity.this);
                deliverError(520);
            }
        };

        // bind the purchase client to the in-app purchase service
        final f client = purchaseClient;
        // The connection is stored on the client before binding, because onDestroy unbinds through
        // client.d_3 and skips when it is null.
        client.d_3 = new f$1(client, connectionListener);
        try {
            final Context context = client.a_4;
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.skt.skaf.OA00018282",
                    "com.onestore.extern.iap.InAppPurchaseService"));
            intent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");
            // resolveService returns null when no installed service matches the intent. That case
            // is routed through the same catch as a missing class, and ends in 520.
            if (client.a_4.getPackageManager().resolveService(intent, 0) == null) {
                throw new ClassNotFoundException();
            }
            // Flag 1 is Context.BIND_AUTO_CREATE.
            context.bindService(intent, client.d_3, 1);
        } catch (ClassNotFoundException e) {
            connectionListener.c();
        }
    }

    /**
     * Routes a failure to the handler for the current process type and always finishes, so each
     * run delivers at most one result through this method.
     */
    @Override
    public final void deliverResult(int resultCode, String message) {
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
        // Only request code 1001 is handled here. It is unrelated to the 1001 result code sent
        // when the server refuses the payload.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                final boolean handlePurchaseData = purchaseClient.a(data);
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
        // The client is null when onCreate returned before creating it.
        if (purchaseClient == null) {
            Logger.logInfoAlways("OneStoreActivity", "PurchaseClient is not initialized");
            return;
        }

        final f client = purchaseClient;
        if (client.a_4 != null && client.d_3 != null) {
            try {
                client.a_4.unbindService(client.d_3);
            } catch (Exception e) {
                Log.d("PurchaseClient", e.toString());
            }
            // Clearing these fields after unbinding makes a second pass skip the unbind.
            client.a_4 = null;
            client.d_3 = null;
            client.c = null;
        }
    }

    // swallows all touch events
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Back key presses are key events, so this does not affect them. The activity still ends
        // only through finish() or the back key.
        return true;
    }

    static Intent createPurchaseIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String payload, @NonNull String channel) {
        return newIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", payload)
                .putExtra("extra_channel", channel);
    }

    static Intent createQueryIntent(@NonNull Activity activity) {
        return newIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 0);
    }

    static Intent createConsumeIntent(@NonNull Activity activity, @NonNull ConsumableReceipt consumableReceipt) {
        return newIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 2)
                .putExtra("extra_consumable", consumableReceipt);
    }
}
