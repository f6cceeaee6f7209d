/*
 * Stand-in for the Play Store's in-app billing service (com.android.vending, bound with the
 * action "com.android.vending.billing.InAppBillingService.BIND", billing API version 3).
 * It answers unpaid: billing is supported, nothing is owned, and the buy intent opens a screen
 * that returns cancelled. Only a test's own call (hold) makes it hold a purchase, and the purchase
 * data it gives carries no signature, so it never verifies.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dranoto.sdk.billing.playstore.IInAppBillingService;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** The running service, reached by the test call hold. */
    private static InAppBillingService running;

    /** Owned in-app items: product id and purchase data, in the order they were got. */
    private final ArrayList<String[]> owned = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    /** Test call: the running service holds a purchase of the in-app product; returns its data. */
    public static String hold(String productId) {
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", running.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (running.owned) {
            running.owned.add(new String[]{productId, data});
        }
        return data;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            // developerPayload is ignored here, while the Play Store copies it into the purchase
            // data; the data hold builds has no developerPayload.
            Bundle bundle = new Bundle();
            int code = isBillingSupported(apiVersion, packageName, type);
            if (code == 0 && find(sku, null) != null) {
                code = 7; // item already owned
            }
            bundle.putInt("RESPONSE_CODE", code);
            if (code == 0) {
                Intent screen = new Intent(InAppBillingService.this, BuyScreen.class);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // continuationToken is ignored: every owned item comes in one page with no
            // INAPP_CONTINUATION_TOKEN, and a "subs" query lists nothing even though
            // isBillingSupported accepts subs. The Play Store pages long lists and returns owned
            // subscriptions.
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (String[] item : owned) {
                    if ("inapp".equals(type)) {
                        skus.add(item[0]);
                        data.add(item[1]);
                        signatures.add("");
                    }
                }
            }
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                String[] item = find(null, purchaseToken);
                if (item == null) {
                    return 8; // item not owned
                }
                owned.remove(item);
                return 0;
            }
        }
    };

    private String[] find(String productId, String token) {
        synchronized (owned) {
            for (String[] item : owned) {
                if (item[0].equals(productId)) {
                    return item;
                }
                try {
                    if (token != null && token.equals(new JSONObject(item[1]).getString("purchaseToken"))) {
                        return item;
                    }
                } catch (JSONException ignore) {
                }
            }
            return null;
        }
    }

    /** The buy screen: the player does not pay, so it returns cancelled. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
