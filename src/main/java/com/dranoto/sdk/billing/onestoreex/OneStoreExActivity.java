/*
 * Runs the web checkout for one purchase. It reads product, payload and channel from the launch
 * intent and asks the server for a billing token. It then opens a WebView on the billing page,
 * adding query parameters for the installer, the SIM operator, the advertising id and the token.
 * The page reports its outcome through the JavaScript object "IamPort", which forwards the result
 * to the shared purchase manager and closes the activity. Deep-link intents that carry the
 * "dranoto_sdk" prefix, at launch or while running, are loaded into the same WebView instead.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.BillingPayloads;
import com.dranoto.sdk.billing.BillingRequestBase;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneStoreExActivity extends BillingRequestBase {

    private static final String TAG = "OneStoreExActivity";

    /**
     * Extra keys shared with createIntent; onCreate needs all three to be present.
     */
    static final String EXTRA_PRODUCT_ID = "extra_product_id";
    static final String EXTRA_PAYLOAD = "extra_payload";
    static final String EXTRA_CHANNEL = "extra_channel";

    /**
     * Filled lazily by getPurchaseManager on first use.
     */
    private OneStoreExPurchaseManager purchaseManager;
    private WebView webView;

    /**
     * Casts the global PurchaseManager singleton, so it throws ClassCastException if the installed
     * manager is of another type.
     */
    private OneStoreExPurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = (OneStoreExPurchaseManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    //region onCreate()

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no intent the activity closes without reporting any result to the manager.
        if (intent == null) {
            finish();
            return;
        }
        final String productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        final String payload = getIntent().getStringExtra(EXTRA_PAYLOAD);
        final String channel = getIntent().getStringExtra(EXTRA_CHANNEL);

        //Check parameter
        if (productId == null || payload == null || channel == null) {
            handleErrorCode(2);
            return;
        }

        //Create billing param
        final JSONObject billingParam;
        // Payload and channel are packed into the JSON sent with the token request; a
        // JSONException is reported with code 3.
        try {
            billingParam = createJson(payload, channel);
        } catch (JSONException e) {
            e.printStackTrace();
            handleErrorCode(3);
            return;
        }

        //customize webView
        webView = new WebView(this);
        webView.setWebViewClient(new OSExWebViewClient(this));
        // Page alerts are shown as a native dialog. result.confirm runs only when the user taps,
        // so the page's alert() stays blocked until then. Returning true stops WebView from
        // showing its own dialog.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                PangSdkDialog.showMessageDialog(OneStoreExActivity.this, null, message, null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Caching is turned off and JavaScript is enabled so the page can reach the IamPort
        // bridge. Mixed content and third-party cookies are set only on Lollipop and later,
        // because these APIs need API 21.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new IamPortBridge(), "IamPort");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        //request billing payload
        new BillingPayload("onestore", productId, billingParam).execute(new Request.OnRequestListener() {
            @Override
            public final void onError(Request req) {
                handleErrorCode(1002);
            }

            @Override
            public final void onSuccess(Request req) {
                BillingPayload response = (BillingPayload) req;
                if (response.isSuccess()) {
                    String orderId = response.data.billing_token;
                    try {
                        // The token is URL-encoded for the query string; if encoding throws, the
                        // raw token is used.
                        orderId = URLEncoder.encode(orderId, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Uri data = getIntent().getData();
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Builds a query such as
                    // ?install=<installer>&sim=<operator>&adid=<id>&billing_token=<token>. The SIM
                    // operator is read only when the SIM state is READY; otherwise
                    // "UNKNOWN_SIM_OPERATOR" is sent.
                    String url = "?install=" + AppUtils.StoreUtils.getInstallerPackage(OneStoreExActivity.this) +
                            "&sim=" + (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                                    ? telephonyManager.getSimOperator() : "UNKNOWN_SIM_OPERATOR") +
                            "&adid=" + getAdvertisingId() + "&billing_token=" + orderId;
                    setContentView(webView);
                    // A launch URI that starts with the prefix replaces the billing page. Its
                    // first 14 characters are dropped and the rest is loaded, so the query built
                    // above goes unused.
                    if (data != null) {
                        String dataString = data.toString();
                        Logger.logDebug(TAG, "onCreate: " + dataString);
                        if (dataString.startsWith("dranoto_sdk")) {
                            dataString = dataString.substring(14);
                            webView.loadUrl(dataString);
                            return;
                        }
                    }
                    Logger.logDebug(TAG, "url=" + Constants.getBillingUrl() + url);
                    webView.loadUrl(Constants.getBillingUrl() + url);
                } else {
                    // The server answered but not with success: reported as 1001 with
                    // "result:message".
                    OneStoreExActivity.this.onError(1001, response.getResult() + ":" + response.getMessage());
                }
            }
        });
    }

    //endregion

    @Override
    protected final void onNewIntent(Intent intent) {
        // Intents without data are ignored. Prefixed URIs are cut and loaded into the WebView
        // created in onCreate, just as at launch.
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String data = uri.toString();
        if (data.startsWith("dranoto_sdk")) {
            data = data.substring(14);
            Logger.logDebug(TAG, "onNewIntent: " + data);
            webView.loadUrl(data);
        }
    }

    //region Bridge
    public final class IamPortBridge {
        /**
         * Called by the page's script. On success the page data is encrypted with BillingPayloads
         * and passed on as the purchase result; if encryption throws, code 10 is reported and this
         * method returns before its own finish. On failure the page data becomes the message of a
         * code 6 result. Both paths close the activity.
         */
        @JavascriptInterface
        public final void onResult(boolean success, String data) {
            Logger.logDebug(TAG, "onResult: " + success + " / " + data);
            if (success) {
                try {
                    getPurchaseManager().handlePurchaseResult(new BillingCallback.PurchaseResult(BillingPayloads.encrypt(data)));
                } catch (Exception e) {
                    e.printStackTrace();
                    handleErrorCode(10);
                    return;
                }
            } else {
                getPurchaseManager().handlePurchaseResult(new BillingCallback.PurchaseResult(6, data));
            }
            finish();
        }
    }
    //endregion

    @Override
    public final void onError(int code, String message) {
        // Hands the error to the manager, which passes it to the stored purchase callback, then
        // closes the checkout.
        Logger.logDebug(TAG, code + " / " + message);
        getPurchaseManager().handlePurchaseResult(new BillingCallback.PurchaseResult(code, message));
        finish();
    }

    /**
     * Any exception or a null info yields "UNKNOWN_ADID", so the adid parameter always has a
     * value.
     */
    private String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (advertisingIdInfo != null)
                return advertisingIdInfo.getId();
        } catch (Exception ignored) {
        }
        return "UNKNOWN_ADID";
    }

    /**
     * Builds on createFullscreenIntent and adds "extra_process" = 1 plus the three extras that
     * onCreate checks.
     */
    static Intent createIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String payload, @NonNull String channel) {
        return createFullscreenIntent(activity).setClass(activity, OneStoreExActivity.class)
                .putExtra("extra_process", 1)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_CHANNEL, channel);
    }
}
