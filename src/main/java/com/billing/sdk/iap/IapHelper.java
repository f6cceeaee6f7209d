package com.billing.sdk.iap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.billing.service.aidl.BillingService;
import com.billing.sdk.iap.response.PurchaseData;

/**
 * Client for the billing service. service and serviceConnection are assigned from outside, and
 * every request runnable checks both before any call.
 */
public final class IapHelper {
    public Context context;
    String publicKey;
    /**
     * Assigned only when a buy intent is launched, so handlePurchaseResult reports to the listener
     * of the latest launch.
     */
    PurchaseListener purchaseListener;
    public BillingService service;
    public ServiceConnection serviceConnection;

    // The product type strings the service knows.
    public enum ProductType {
        IN_APP("inapp");

        public final String type;

        ProductType(String type) {
            this.type = type;
        }
    }

    public static final class UpdateRequiredException extends Exception {
    }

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
     * Carries an IapResult to onError. The int constructor maps a raw service response code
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

    public interface ErrorListener {
        void onError(IapResult result);

        void onRemoteFailure();

        void onSignatureFailure();

        void onUpdateRequired();
    }

    public IapHelper(Context context, String publicKey) {
        // Holding the application context rather than the caller's keeps the helper from holding
        // on to an activity.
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
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.onestore.co.kr/userpoc/apps/view?pid=OA00018282")));
        }
    }

    // Maps a failure to the matching listener callback on the handler's thread.
    final void postError(Handler handler, final ErrorListener listener, final Throwable error) {
        // With no handler or no listener there is nowhere to report, so nothing is posted.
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
     * Takes the data returned by the purchase activity. Returns false only when no purchase
     * listener is set or data is null, leaving the intent to the caller. Otherwise one listener
     * callback fires, synchronously on the calling thread, and true is returned.
     */
    public final boolean handlePurchaseResult(Intent data) {
        if (this.purchaseListener == null || data == null) {
            return false;
        }
        PurchaseData rpd;
        try {
            rpd = new PurchaseData(data);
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
        // The signature is both checked against the signed JSON and kept as the purchase token.
        String signature = rpd.signature;
        String signedData = rpd.json;
        try {
            // Only purchases signed with the configured public key are reported.
            if (SignatureVerifier.verifyPurchase(this.publicKey, signedData, signature)) {
                this.purchaseListener.onPurchase(new Purchase.PurchaseBuilder().setOrderId(new JSONObject(signedData).optString("orderId")).setPackageName(new JSONObject(signedData).optString("packageName")).setProductId(new JSONObject(signedData).optString("productId")).setPurchaseTime(new JSONObject(signedData).optLong("purchaseTime")).setPurchaseId(new JSONObject(signedData).optString("purchaseId")).setDeveloperPayload(new JSONObject(signedData).optString("developerPayload")).setToken(signature).setOriginalJson(signedData).build());
            } else {
                this.purchaseListener.onError(IapResult.IAP_ERROR_SIGNATURE_VERIFICATION);
            }
        } catch (JSONException e4) {
            // Fields missing from valid JSON become "" or 0 through optString and optLong, so only
            // unparseable JSON ends up here.
            this.purchaseListener.onError(IapResult.IAP_ERROR_DATA_PARSING);
        } catch (ResultException e5) {
            this.purchaseListener.onError(e5.result);
        }
        return true;
    }
}
