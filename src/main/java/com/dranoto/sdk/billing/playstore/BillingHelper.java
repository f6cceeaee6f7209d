/*
 * Wraps the billing service binder in shared mutable state. setupDone, disposed and the async flag
 * gate operations, and the nested connection and task classes read and write the helper's fields
 * directly. Results come back as BillingResult codes, either returned or wrapped in
 * BillingResultException. Task results are posted to a caller-supplied Handler, so listeners run
 * on that handler's thread. Every flagStartAsync needs a later flagEndAsync, which the tasks and
 * handleActivityResult call themselves; otherwise every later operation is refused with -1103.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.dranoto.sdk.util.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper for the Play billing service, API version 3. GooglePurchaseActivity drives
 * it field by field: it binds the service through SetupConnection, runs QueryInventoryTask and
 * ConsumeTask on their own threads, launches the buy intent itself and hands the buy screen's
 * result to handleActivityResult. Purchase data counts only when its signature verifies against
 * the public key the helper was created with.
 *
 * Response codes: 0..8 come from the service; the helper's own are negative (see
 * getResponseDesc). BillingResultException carries -1100 (disposed), -1101 (already set up),
 * -1102 (not set up) and -1103 (another async operation in progress).
 */
public final class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Entry i describes service code i, so the split string must list the codes 0 to 8 in order.
     */
    private static final String[] SERVICE_DESCS = ("0:OK/1:User Canceled/2:Service Unavailable/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
            + "7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Entry i describes helper code -1000 - i; for example, -1004 maps to index 4, "-1004:Send
     * intent failed". A new code must be appended in order.
     */
    private static final String[] HELPER_DESCS = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/"
            + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
            + "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
            + "-1010:Invalid consumption attempt").split("/");

    /**
     * Always the application context, taken in the constructor, so the helper holds no Activity.
     */
    Context context;
    /**
     * Non-null only between connect and disconnect; queryPurchases and consume require it to be
     * set.
     */
    IInAppBillingService service;
    ServiceConnection serviceConnection;
    /**
     * Set only after in-app billing support is confirmed; consume checks it through
     * checkSetupDone.
     */
    boolean setupDone;
    /**
     * Checked by the connection and the tasks so that nothing is reported after disposal; consume
     * refuses with -1100.
     */
    boolean disposed;
    boolean debugLog;
    /**
     * Decided during setup; QueryInventoryTask reads it to decide whether to query subscriptions
     * as well.
     */
    boolean subscriptionsSupported;

    /** The buy flow in progress: its request code, listener and item type. */
    int requestCode;
    OnPurchaseFinishedListener purchaseListener;
    String purchasingItemType;

    private boolean asyncInProgress;
    /**
     * Name of the running operation, used only in log and error messages; empty when nothing runs.
     */
    private String asyncOperation = "";

    /** Base64 of the X.509 encoded RSA key that signs the purchase data. */
    private final String signatureBase64;

    /**
     * Stores the key as given. It is decoded on every verification, so a malformed key only shows
     * up later as failed verifications.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(List<BillingResult> results);
    }

    /**
     * consume calls this before checkSetupDone, so a disposed helper reports -1100 even if it was
     * never set up.
     */
    void checkNotDisposed() throws BillingResultException {
        if (disposed) {
            throw new BillingResultException(-1100, "BillingHelper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) throws BillingResultException {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing helper is not set up.");
            throw new BillingResultException(-1102, "Billing helper is not set up. Can't perform operation: "
                    + operation);
        }
    }

    /** Only one async operation runs at a time; a second one is refused with -1103. */
    void flagStartAsync(String operation) throws BillingResultException {
        if (asyncInProgress) {
            throw new BillingResultException(-1103, "Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        // Set only after the check passes, so a refused call leaves the running operation's name
        // in place for its error message.
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag even when no operation is running, so an extra call does nothing beyond a
     * log line.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Debug lines appear only when debugLog is true, while logError always writes.
     */
    void logDebug(String msg) {
        if (debugLog) {
            Logger.logDebugAlways(TAG, msg);
        }
    }

    void logError(String msg) {
        Logger.logErrorAlways(TAG, "In-app billing error: " + msg);
    }

    /**
     * Codes from -1000 down index HELPER_DESCS by -1000 - code, so -1003 gives index 3; codes 0 to
     * 8 index SERVICE_DESCS directly. Anything else, such as -1100 (index 100, past the end), -5
     * or 9, falls through to "code:Unknown".
     */
    static String getResponseDesc(int code) {
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < HELPER_DESCS.length) {
                return HELPER_DESCS[index];
            }
        } else if (code >= 0 && code < SERVICE_DESCS.length) {
            return SERVICE_DESCS[code];
        }
        return code + ":Unknown";
    }

    /** A missing RESPONSE_CODE means OK; it may come as int or long. */
    int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle is treated like a bundle without the key, so it also reads as OK.
        return responseCode(bundle == null ? null : bundle.get("RESPONSE_CODE"));
    }

    /**
     * Shared by bundle and intent parsing. A Long is narrowed with a plain cast, which keeps its
     * low 32 bits. Any other type throws a RuntimeException that none of the catch blocks in this
     * class handle.
     */
    private int responseCode(Object code) {
        if (code == null) {
            logDebug("Bundle with null response code, assuming OK.");
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        logError("Unexpected type for bundle response code: " + code.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Handles the buy screen's result when its request code is the buy flow's, ends the async
     * operation and tells purchaseListener: -1005 when cancelled, -1006 for another result code,
     * -1002 without data, the service's code when it is not OK, -1008 without purchase data or
     * signature, -1003 when the signature does not verify. Returns false for other request codes.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code belongs to a different activity result, so the async flag stays
        // set and nothing is reported.
        if (requestCode != this.requestCode) {
            return false;
        }
        // Ended before the result is examined, so every path below, including the failures, frees
        // the helper for the next operation.
        flagEndAsync();
        BillingResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            result = new BillingResult(-1005, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            logError("Purchase failed. Result code: " + resultCode);
            result = new BillingResult(-1006, "Unknown purchase response.");
        } else if (data == null) {
            logError("Null data in billing activity result.");
            result = new BillingResult(-1002, "Null data in billing result");
        } else {
            // Read from the extras rather than with getIntExtra, so a missing code reads as OK and
            // a Long code is accepted, the same as for bundles.
            int responseCode = responseCode(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (responseCode != 0) {
                logDebug("Result code was OK but billing response was not OK: " + getResponseDesc(responseCode));
                result = new BillingResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                logError("Billing returned null purchaseData or dataSignature");
                result = new BillingResult(-1008, "Billing returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsed before verification so the sku is available for the failure message.
                    // purchase stays non-null when verification fails, while a JSON error leaves
                    // it null.
                    purchase = new Purchase(purchasingItemType, purchaseData);
                    if (verifyPurchase(purchaseData, dataSignature)) {
                        result = new BillingResult(0, "Success");
                    } else {
                        logError("Purchase signature verification FAILED for sku " + purchase.sku);
                        result = new BillingResult(-1003, "Signature verification failed for sku " + purchase.sku);
                    }
                } catch (JSONException e) {
                    logError("Failed to parse purchase data.");
                    result = new BillingResult(-1002, "Failed to parse purchase data.");
                }
            }
        }
        // The listener gets a purchase only when parsing succeeded; for every non-zero code except
        // -1003 it receives null.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /** True only when the signature is the key's SHA1withRSA signature of the purchase data. */
    boolean verifyPurchase(String signedData, String signature) {
        // Any empty input, including an unset key, fails verification rather than passing it.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature)) {
            logError("Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key and the verifier are rebuilt on every call. Base64 that does not decode
            // throws IllegalArgumentException, which is caught below along with key and signature
            // errors.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Adds the owned items of the type whose signature verifies to the inventory. Returns the
     * service's code when it is not OK, -1002 for an incomplete answer, -1003 when any item failed
     * verification.
     */
    int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // verificationFailed carries across all pages, so one bad item on any page makes the whole
        // query return -1003, while the verified items stay in inv.
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // A null continueToken requests the first page; each later call passes the token from
            // the previous page.
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(owned);
            // A failing page stops the loop, and items added from earlier pages remain in inv.
            if (response != 0) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // All three lists must be present. The loop indexes skus and signatures by the
            // position in purchases, so their entries must line up.
            if (skus == null || purchases == null || signatures == null) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    // Each Purchase is tagged with the item type being queried.
                    inv.addPurchase(new Purchase(itemType, purchases.get(i)));
                } else {
                    logError("Purchase signature verification FAILED for sku " + skus.get(i) + ". Not adding item.");
                    verificationFailed = true;
                }
            }
            // An absent or empty token ends the loop; for example, pages returning the tokens "a"
            // and then null take two service calls.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? -1003 : 0;
    }

    /**
     * Runs synchronously on the caller's thread and reports every failure as a
     * BillingResultException: -1100, -1102, -1010 for a non-inapp item, -1007 without a token, the
     * service's code when it is not OK, and -1001 for a remote failure.
     */
    void consume(Purchase purchase) throws BillingResultException {
        checkNotDisposed();
        checkSetupDone("consume");
        if (!"inapp".equals(purchase.itemType)) {
            throw new BillingResultException(-1010, "Items of type '" + purchase.itemType + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.token)) {
            logError("Can't consume " + purchase.sku + ". No token.");
            throw new BillingResultException(-1007, "PurchaseInfo is missing token for sku: " + purchase.sku);
        }
        try {
            logDebug("Consuming sku: " + purchase.sku);
            // The purchase token alone identifies what is consumed; the sku is used only in
            // messages.
            int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != 0) {
                logDebug("Error consuming sku " + purchase.sku + ". " + getResponseDesc(response));
                throw new BillingResultException(response, "Error consuming sku " + purchase.sku);
            }
            logDebug("Successfully consumed sku: " + purchase.sku);
        } catch (RemoteException e) {
            throw new BillingResultException(-1001, "Remote exception while consuming. PurchaseInfo: "
                    + purchase.originalJson, e);
        }
    }

    /**
     * Connection to the billing service: on connect it checks billing support (in-app items, then
     * subscriptions), marks setup done and tells the listener.
     */
    static final class SetupConnection implements ServiceConnection {
        private final BillingHelper helper;
        private final OnSetupFinishedListener listener;

        SetupConnection(BillingHelper helper, OnSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A helper disposed before the connection arrives ignores it: service stays null and
            // the listener is never called.
            if (helper.disposed) {
                return;
            }
            helper.logDebug("Billing service connected.");
            // The service field is set before the support checks, so it stays set even if they
            // fail.
            helper.service = IInAppBillingService.Stub.asInterface(binder);
            String packageName = helper.context.getPackageName();
            try {
                helper.logDebug("Checking for in-app billing 3 support.");
                int response = helper.service.isBillingSupported(3, packageName, "inapp");
                // In-app support is required; on failure setupDone stays false and the service's
                // code goes to the listener.
                if (response != 0) {
                    helper.subscriptionsSupported = false;
                    if (listener != null) {
                        listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                    }
                    return;
                }
                response = helper.service.isBillingSupported(3, packageName, "subs");
                // Subscription support is optional: a non-zero answer only clears the flag, and
                // setup still succeeds.
                helper.subscriptionsSupported = response == 0;
                helper.setupDone = true;
            } catch (RemoteException e) {
                // On a remote failure setupDone stays false, so consume fails with -1102
                // afterwards.
                e.printStackTrace();
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                }
                return;
            }
            if (listener != null) {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            helper.logDebug("Billing service disconnected.");
            // Only the binder is cleared; setupDone and subscriptionsSupported keep their values.
            helper.service = null;
        }
    }

    /**
     * Queries the owned items (in-app, then subscriptions when supported), ends the async operation
     * and posts the inventory, or null on failure, to the listener through the handler.
     */
    static final class QueryInventoryTask implements Runnable {
        private final BillingHelper helper;
        private final QueryInventoryListener listener;
        private final Handler handler;

        QueryInventoryTask(BillingHelper helper, QueryInventoryListener listener, Handler handler) {
            this.helper = helper;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Starts as success. Any failure below replaces both the result and the inventory, so
            // the listener sees either a full inventory or null.
            BillingResult result = new BillingResult(0, "Inventory refresh successful.");
            Inventory inv = new Inventory();
            try {
                int response = helper.queryPurchases(inv, "inapp");
                // Subscriptions are queried into the same Inventory, and only after the in-app
                // query succeeded; a failure there discards the in-app items too.
                if (response == 0 && helper.subscriptionsSupported) {
                    response = helper.queryPurchases(inv, "subs");
                }
                if (response != 0) {
                    result = new BillingResult(response, "Error refreshing inventory (querying owned items).");
                    inv = null;
                }
            } catch (RemoteException e) {
                result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
                inv = null;
            } catch (JSONException e) {
                result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
                inv = null;
            }
            // Ends the async operation even after a failure, and before posting, so the listener
            // may start the next operation.
            helper.flagEndAsync();
            final BillingResult finalResult = result;
            final Inventory finalInv = inv;
            // The disposed check runs here on the worker thread, not when the posted runnable
            // runs. The final copies above exist because the anonymous class can only capture
            // effectively final values.
            if (!helper.disposed && listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }
    }

    /**
     * Consumes the purchases one by one, ends the async operation and posts one result per
     * purchase, in order, to the listener through the handler.
     */
    static final class ConsumeTask implements Runnable {
        private final BillingHelper helper;
        private final List<Purchase> purchases;
        private final Handler handler;
        private final OnConsumeFinishedListener listener;

        ConsumeTask(BillingHelper helper, List<Purchase> purchases, Handler handler,
                    OnConsumeFinishedListener listener) {
            this.helper = helper;
            this.purchases = purchases;
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void run() {
            final List<BillingResult> results = new ArrayList<>();
            // Each purchase is tried independently: a failure becomes that purchase's result and
            // the loop continues, so results.size() equals purchases.size(). For example, three
            // purchases where the second has no token give codes 0, -1007, 0.
            for (Purchase purchase : purchases) {
                try {
                    helper.consume(purchase);
                    results.add(new BillingResult(0, "Successful consume of sku " + purchase.sku));
                } catch (BillingResultException ex) {
                    results.add(ex.result);
                }
            }
            helper.flagEndAsync();
            if (!helper.disposed && listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(results);
                    }
                });
            }
        }
    }
}
