// Stand-in for the ONE store service app's in-app billing service (package com.skt.skaf.OA00018282),
// the bound service that OneStoreActivity binds and IapHelper calls: the store app cannot run here.
// It answers unpaid: billing is supported, nothing is owned, product details come from its own
// product list, and the purchase screen returns cancelled. Only a test's own call (payNextPurchase)
// makes the next purchase pay; the purchase is then held, and its signature never verifies.
package com.onestore.extern.iap;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.billing.service.aidl.BillingService;

/**
 * This stub answers the billing binder from in-memory maps, so nothing is charged, and held
 * purchases are lost when the service object goes away. The service in the ONE store app bills a
 * real store account.
 */
public class InAppPurchaseService extends Service {
    static final String PACKAGE = "com.skt.skaf.OA00018282";
    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4,
            RESULT_DEVELOPER_ERROR = 5, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    /** The products on sale: id -> {title, price}. */
    static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("gem_60", new String[]{"60 Gems", "1200"});
        PRODUCTS.put("gem_330", new String[]{"330 Gems", "5900"});
        PRODUCTS.put("gem_1100", new String[]{"1100 Gems", "19000"});
    }

    /** Held purchases: signature (the token) -> purchase JSON. */
    final Map<String, String> owned = new LinkedHashMap<>();
    private boolean payNext;

    /** Test-only: the next purchase screen pays, and the service holds that purchase. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    private final BillingService.BillingServiceStub binder = new BillingService.BillingServiceStub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName) {
            return apiVersion == 5 ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) {
            // Everything fits in one page, so no continuationKey is returned.
            synchronized (InAppPurchaseService.this) {
                Bundle b = response("inapp".equals(productType) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
                b.putStringArrayList("purchaseDetailList", new ArrayList<>(owned.values()));
                b.putStringArrayList("purchaseSignatureList", new ArrayList<>(owned.keySet()));
                return b;
            }
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String productType, Bundle productsBundle) {
            if (!"inapp".equals(productType)) {
                return response(RESULT_DEVELOPER_ERROR);
            }
            ArrayList<String> ids = productsBundle.getStringArrayList("productDetailList");
            ArrayList<String> details = new ArrayList<>();
            if (ids != null) {
                for (String id : ids) {
                    String[] p = PRODUCTS.get(id);
                    if (p != null) {
                        details.add(json("productId", id, "type", productType, "title", p[0], "price", p[1]));
                    }
                }
            }
            Bundle b = response(details.isEmpty() ? RESULT_ITEM_UNAVAILABLE : RESULT_OK);
            b.putStringArrayList("productDetailList", details);
            return b;
        }

        @Override
        public Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppPurchaseService.this) {
                return response(owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED);
            }
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, productId, productName, productType, developerPayload, null);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload, Bundle extras) {
            synchronized (InAppPurchaseService.this) {
                if (!PRODUCTS.containsKey(productId)) {
                    return response(RESULT_ITEM_UNAVAILABLE);
                }
                for (String data : owned.values()) {
                    if (productId.equals(productIdOf(data))) {
                        return response(RESULT_ITEM_ALREADY_OWNED);
                    }
                }
                Intent screen = new Intent().setClassName(PACKAGE, PurchaseScreen.class.getName());
                if (payNext) {
                    payNext = false;
                    // The purchase data is built here, and its signature is Base64 of random text.
                    // It never verifies against the ONE store public key, as a signature from the
                    // store app's service would.
                    String data = json("orderId", "ONESTORE" + System.currentTimeMillis(), "packageName", packageName,
                            "productId", productId, "purchaseTime", System.currentTimeMillis(),
                            "purchaseId", UUID.randomUUID().toString(), "developerPayload", developerPayload);
                    // No key is held, so the signature is no signature of anything.
                    String signature = Base64.encodeToString(("unsigned " + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
                    owned.put(signature, data);
                    screen.putExtra("purchaseData", data).putExtra("purchaseSignature", signature);
                }
                Bundle b = response(RESULT_OK);
                b.putParcelable("purchaseIntent", screen);
                return b;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("responseCode", code);
        return b;
    }

    static String productIdOf(String data) {
        try {
            return new JSONObject(data).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    /**
     * The purchase screen: it returns the purchase the intent carries, or cancelled when it
     * carries none.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            // Ends at once without showing anything. Unless payNextPurchase was called before
            // getBuyIntent, the result is always a cancel, where the store app shows its payment
            // screen.
            if (in.hasExtra("purchaseData")) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("responseCode", InAppPurchaseService.RESULT_OK)
                        .putExtra("purchaseData", in.getStringExtra("purchaseData"))
                        .putExtra("purchaseSignature", in.getStringExtra("purchaseSignature")));
            } else {
                setResult(Activity.RESULT_CANCELED, new Intent().putExtra("responseCode", InAppPurchaseService.RESULT_USER_CANCELED));
            }
            finish();
        }
    }
}
