/*
 * Checks how IapHelper's request runnables turn billing service replies into listener callbacks. A
 * dynamic proxy stands in for BillingService, and Recorder turns each callback into a string.
 * Runnables run directly on the test thread, but their results reach the listener through the
 * main-looper Handler, so each test idles that looper before comparing events. The calls list
 * keeps every argument array the proxy receives, in order.
 */
package com.billing.sdk.iap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.billing.service.aidl.BillingService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the ONE store purchase client's request runnables, against a scripted service. */
@RunWith(RobolectricTestRunner.class)
public class IapHelperOneStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Recorder listener = new Recorder();
    private final List<Object[]> calls = new ArrayList<>();
    private IapHelper helper;

    @Before
    public void setUp() {
        // Installs a package with this name; the last setup run removes it again and expects
        // onUpdateRequired.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.skt.skaf.OA00018282";
        shadowOf(app.getPackageManager()).installPackage(info);
        helper = new IapHelper(app, "NOT_A_KEY");
        helper.serviceConnection = new IapHelper.BillingServiceConnection(helper, null);
    }

    /** A service whose every call is recorded and answered by the given handler. */
    private void service(InvocationHandler answer) {
        // Each proxied method first records its arguments and then returns whatever the handler
        // gives. An int-returning lambda therefore serves setup, and a Bundle-returning lambda
        // serves queries and purchases.
        helper.service = (BillingService) Proxy.newProxyInstance(BillingService.class.getClassLoader(),
                new Class<?>[]{BillingService.class}, (proxy, method, args) -> {
                    calls.add(args);
                    return answer.invoke(proxy, method, args);
                });
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("responseCode", code);
        return b;
    }

    @Test
    public void setupMapsEachOutcomeToItsCallback() {
        int[] answer = new int[1];
        service((p, m, a) -> answer[0]);
        // Traced against the expected list: 0 gives setup, 11 update, 12 signature, 3 passes
        // through as error 3, and the unknown 999 becomes error 1004.
        for (int code : new int[]{0, 11, 12, 3, 999}) {
            answer[0] = code;
            new IapHelper.SetupRequest(helper, main, listener).run();
        }
        // A null service gives onRemoteFailure. With the service back but the package removed,
        // setup then reports update.
        helper.service = null;
        new IapHelper.SetupRequest(helper, main, listener).run();
        service((p, m, a) -> 0);
        shadowOf(app.getPackageManager()).removePackage("com.skt.skaf.OA00018282");
        new IapHelper.SetupRequest(helper, main, listener).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("setup", "update", "signature", "error 3", "error 1004", "remote", "update"), listener.events);
    }

    @Test
    public void purchasesAreCollectedAcrossPagesUntilNoContinuationKey() {
        service((p, m, a) -> {
            Bundle b = response(0);
            b.putStringArrayList("purchaseDetailList", new ArrayList<>());
            b.putStringArrayList("purchaseSignatureList", new ArrayList<>());
            // Only the first request, whose fourth argument is null, gets a continuation key. The
            // second request carries page2 and gets none, so paging stops after exactly two calls.
            if (a[3] == null) b.putString("continuationKey", "page2");
            return b;
        });
        new IapHelper.QueryPurchasesRequest(helper, "inapp", main, listener).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(null, "page2"), Arrays.asList(calls.get(0)[3], calls.get(1)[3]));
        // All pages are merged into one onPurchases (both empty here), not one callback per page.
        assertEquals(Collections.singletonList("purchases 0"), listener.events);
    }

    @Test
    public void purchaseThatDoesNotVerifyIsRefused() {
        service((p, m, a) -> {
            Bundle b = response(0);
            b.putStringArrayList("purchaseDetailList", new ArrayList<>(Collections.singletonList("{\"productId\":\"gem_60\"}")));
            b.putStringArrayList("purchaseSignatureList", new ArrayList<>(Collections.singletonList("c2ln")));
            return b;
        });
        new IapHelper.QueryPurchasesRequest(helper, "inapp", main, listener).run();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal is whole: the listener gets only this error and never onPurchases.
        assertEquals(Collections.singletonList("error " + IapResult.IAP_ERROR_SIGNATURE_NOT_VALIDATION.code), listener.events);
    }

    @Test
    public void payloadOver100BytesIsRefusedBeforeTheService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        service((p, m, a) -> response(IapResult.RESULT_ITEM_UNAVAILABLE.code));
        // Exactly 100 chars is accepted and reaches the service, which answers item unavailable
        // (error 4). 101 chars fails with 1003 before any service call, so calls ends with one
        // entry.
        char[] payload = new char[100];
        Arrays.fill(payload, 'a');
        new IapHelper.LaunchPurchaseFlowRequest(helper, activity, "gem_60", "Gems", "inapp", new String(payload), "", listener, main).run();
        new IapHelper.LaunchPurchaseFlowRequest(helper, activity, "gem_60", "Gems", "inapp", new String(payload) + "a", "", listener, main).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals(Arrays.asList("error 4", "error 1003"), listener.events);
    }

    /**
     * Implements every listener so one object can serve all request types; the events list records
     * callback delivery order.
     */
    static final class Recorder implements IapHelper.SetupListener, IapHelper.PurchasesListener, IapHelper.PurchaseListener {
        final List<String> events = new ArrayList<>();

        public void onSetupFinished() { events.add("setup"); }
        public void onPurchases(List<Purchase> purchases) { events.add("purchases " + purchases.size()); }
        public void onPurchase(Purchase purchase) { events.add("purchase"); }
        public void onError(IapResult result) { events.add("error " + result.code); }
        public void onRemoteFailure() { events.add("remote"); }
        public void onSignatureFailure() { events.add("signature"); }
        public void onUpdateRequired() { events.add("update"); }
    }
}
