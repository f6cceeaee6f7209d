/*
 * Drives Google Play purchases, queries and consumes from MainActivity through
 * GooglePurchaseActivity, and checks BillingHelper on its own. setUp() resets shared state,
 * installs the Play billing service into the application, starts MainActivity already initialized
 * and clears Unity messages, so each test sees only what it triggers. Tests that need a user token
 * call login(), which logs in as a guest through RequestLogin rather than through a sign-in
 * screen. Results come from UnityPlayer.messages, PayClick log lines, server requests and
 * callbacks captured in one-element arrays; the helper tests set BillingHelper's fields by hand to
 * reach one branch at a time.
 */
package com.dranoto.sdk.billing.playstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.stubs.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** Purchases through Google Play from MainActivity, against the server and Play billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {
    /**
     * price 1100, serverID 7, productName, roleID and extension give o = 1100_7_Gems_r42_x;
     * serverName gives c = S7.
     */
    private static final String PAY = "{\"productID\":\"gem_100\",\"price\":1100,\"serverID\":\"7\","
            + "\"productName\":\"Gems\",\"roleID\":\"r42\",\"extension\":\"x\",\"serverName\":\"S7\"}";
    private MainActivity main;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        // Installed before MainActivity starts, so every activity in the test finds the billing
        // service.
        PlayBilling.install(RuntimeEnvironment.getApplication());
        main = SdkTestSupport.startInitialized();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    @After
    public void tearDown() {
        // The flag is static; one test sets it to false, so it is set back to true after every
        // test so that later tests are not affected.
        PurchaseManager.setIgnoreExceptionAlreadyProgress(true);
    }

    /** Starts the purchase activity MainActivity asked for, as the system would. */
    private GooglePurchaseActivity purchaseActivity() {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // start.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GooglePurchaseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GooglePurchaseActivity.class, intent).setup().get();
    }

    private void login() {
        final RequestLogin[] done = {null};
        // A guest login; onError fails the test with the server's message.
        new RequestLogin("guest", "play-1", "").execute(new Request.OnRequestListener<RequestLogin>() {
            @Override public void onSuccess(RequestLogin r) { done[0] = r; }
            @Override public void onError(RequestLogin r) { throw new AssertionError(r.getMessage()); }
        });
        TestEnv.await(() -> done[0] != null);
        // The returned token is stored in the shared session for the billing calls that follow.
        ApiBase.SessionState.SessionHolder.getInstance().userToken = done[0].data.user_token;
    }

    private List<String> unity() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages;
        }
    }

    private boolean logged(String message) {
        // Only exact messages under the PayClick tag count; partial text does not match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PayClick")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** The payload built from Unity's JSON reaches /BillingPayload, the buy screen is cancelled. */
    @Test
    public void payClickCancelledOnBuyScreen() throws Exception {
        login();
        main.PayClick(PAY);
        GooglePurchaseActivity activity = purchaseActivity();
        // The wait ends once PlayBilling.playBuyScreen reports true for this activity.
        TestEnv.await(() -> PlayBilling.playBuyScreen(activity));

        JSONObject body = SdkServer.shared().requests("/BillingPayload").get(0);
        assertEquals("google", body.getString("market"));
        assertEquals("gem_100", body.getString("productID"));
        assertEquals("1100_7_Gems_r42_x", body.getJSONObject("payload").getString("o"));
        assertEquals("S7", body.getJSONObject("payload").getString("c"));
        // -1005 is the helper's code for a cancelled buy screen, as getResponseDesc shows below.
        assertEquals(Arrays.asList("__SingletonGlobal__.PayResult(-1005)"), unity());
        assertTrue(activity.isFinishing());
    }

    /** The server refuses the payload; no buy screen opens. */
    @Test
    public void payClickRefusedByServer() {
        login();
        SdkServer.shared().refuse("/BillingPayload", 1300, "closed");
        main.PayClick(PAY);
        GooglePurchaseActivity activity = purchaseActivity();
        TestEnv.await(activity::isFinishing);
        assertEquals(Arrays.asList("__SingletonGlobal__.PayResult(1001)"), unity());
        // No intent sender request means the buy screen was never launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /** A purchase the test makes the service hold carries no valid signature and is refused. */
    @Test
    public void payClickWithHeldPurchaseFailsVerification() {
        login();
        InAppBillingService.hold("gem_100");
        main.PayClick(PAY);
        GooglePurchaseActivity activity = purchaseActivity();
        TestEnv.await(activity::isFinishing);
        // Only -1003 reaches Unity, after the activity has finished.
        assertEquals(Arrays.asList("__SingletonGlobal__.PayResult(-1003)"), unity());
    }

    /** Nothing owned: the query succeeds empty and Unity hears nothing. */
    @Test
    public void queryConsumableWithNothingOwned() {
        main.queryConsumable();
        GooglePurchaseActivity activity = purchaseActivity();
        TestEnv.await(activity::isFinishing);
        assertTrue(unity().isEmpty());
        // The log line is checked absent as well as the Unity messages.
        assertFalse(logged("============PayClick 111111111==========="));
    }

    /** Consuming a product that is not owned ends with error 12, seen by the callback. */
    @Test
    public void payConsumeNotOwned() {
        final BillingCallback.ConsumeResult[] got = {null};
        // Nothing is held in this test, so this product and order cannot be found owned.
        main.PayConsume("gem_100", "GPA.1");
        GooglePurchaseActivity activity = purchaseActivity();
        TestEnv.await(activity::isFinishing);
        assertTrue(logged("======PayConsume===isFailed============"));

        // The same consume again, now with a callback so its code and message can be read.
        PurchaseManager.getInstance().consume(main, "gem_100", "GPA.1",
                new BillingCallback<BillingCallback.ConsumeResult>() {
                    @Override public void onResult(BillingCallback.ConsumeResult r) { got[0] = r; }
                });
        // Each consume starts its own activity; this one is started and awaited in a single line.
        TestEnv.await(purchaseActivity()::isFinishing);
        assertEquals(12, got[0].getResponse());
        assertEquals("Invalid product id", got[0].getMessage());
    }

    /** Missing extras and an empty receipt end with error 2 before any billing. */
    @Test
    public void missingExtrasEndWithError2() {
        // Typed by the common BillingResult base so the purchase and consume results can be
        // checked in one loop.
        final BillingCallback.BillingResult[] got = {null, null};
        // null in the extras position ends with error 2; the activity still starts and is already
        // finishing after setup.
        PurchaseManager.getInstance().purchase(main, "gem_100", null, "S7",
                new BillingCallback<BillingCallback.PurchaseResult>() {
                    @Override public void onResult(BillingCallback.PurchaseResult r) { got[0] = r; }
                });
        assertTrue(purchaseActivity().isFinishing());
        PurchaseManager.getInstance().consume(main, new ConsumableReceipt(),
                new BillingCallback<BillingCallback.ConsumeResult>() {
                    @Override public void onResult(BillingCallback.ConsumeResult r) { got[1] = r; }
                });
        assertTrue(purchaseActivity().isFinishing());
        for (BillingCallback.BillingResult r : got) {
            assertTrue(r.isFailed());
            assertEquals(2, r.getResponse());
            assertEquals("Parameter is null", r.getMessage());
        }
    }

    /** The buy screen's result and the service's codes map to the helper's response codes. */
    @Test
    public void helperMapsResponseCodes() {
        // The key is not a usable public key, so no signature can verify against it.
        BillingHelper helper = new BillingHelper(main, "NOT_A_KEY");
        final BillingResult[] got = {null};
        // requestCode and purchasingItemType are set by hand as a started purchase would leave
        // them; only results for request code 1001 are handled.
        helper.requestCode = 1001;
        helper.purchasingItemType = "inapp";
        helper.purchaseListener = (result, purchase) -> got[0] = result;
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"t\"}";

        // A different request code is not this helper's: false, and the listener is not called.
        assertFalse(helper.handleActivityResult(7, Activity.RESULT_OK, null));
        assertNull(got[0]);
        // Each row is result code, data, expected response: cancelled gives -1005; an unknown
        // result code, -1006; OK without data, -1002; RESPONSE_CODE read as int or long, 7 and 6;
        // purchase data without a signature, -1008; with a signature that does not verify against
        // this key, -1003.
        Object[][] cases = {
                {Activity.RESULT_CANCELED, null, -1005},
                {5, new Intent(), -1006},
                {Activity.RESULT_OK, null, -1002},
                {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7), 7},
                {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6L), 6},
                {Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data), -1008},
                {Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"), -1003},
        };
        for (Object[] c : cases) {
            assertTrue(helper.handleActivityResult(1001, (Integer) c[0], (Intent) c[1]));
            // got[0] is overwritten by each row, so each check sees that row's result.
            assertEquals(c[2], got[0].response);
        }
        // getResponseDesc gives the code and its text joined by a colon; -1103 has no text of its
        // own and gives Unknown.
        assertEquals("-1005:User cancelled", BillingHelper.getResponseDesc(-1005));
        assertEquals("7:Item Already Owned", BillingHelper.getResponseDesc(7));
        assertEquals("-1103:Unknown", BillingHelper.getResponseDesc(-1103));
    }

    /** -1103: a second async operation is refused; the activity stays silent unless told otherwise. */
    @Test
    public void operationInProgressIsIgnoredOrReported() throws Exception {
        final BillingCallback.QueryResult[] got = {null};
        PurchaseManager.getInstance().queryConsumable(main, new BillingCallback<BillingCallback.QueryResult>() {
            @Override public void onResult(BillingCallback.QueryResult r) { got[0] = r; }
        });
        GooglePurchaseActivity activity = Robolectric.buildActivity(GooglePurchaseActivity.class,
                shadowOf(main).getNextStartedActivity()).create().get();
        // Marks another operation as running before setup finishes, so the activity's own query is
        // refused with -1103.
        activity.billingHelper.flagStartAsync("other");
        TestEnv.settle();
        // With the flag on ignore, the refusal reaches no callback and leaves the activity open.
        assertNull(got[0]);
        assertFalse(activity.isFinishing());

        // With reporting turned on and setup finished again, the same refusal now reaches the
        // callback and the activity finishes.
        PurchaseManager.setIgnoreExceptionAlreadyProgress(false);
        activity.setupListener.onSetupFinished(new BillingResult(0, "Setup successful."));
        assertEquals(-1103, got[0].getResponse());
        assertTrue(activity.isFinishing());
    }

    /** Consuming reports one result per purchase, in order: what the activity counts. */
    @Test
    public void consumeReportsOneResultPerPurchase() throws Exception {
        BillingHelper helper = new BillingHelper(main, "NOT_A_KEY");
        // The service connection is made by hand with the billing service's binder, so the helper
        // works without an activity.
        new BillingHelper.SetupConnection(helper, null).onServiceConnected(null,
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        // Only gem_100 is held by the service; the other two purchases are built from data it
        // never issued.
        Purchase owned = new Purchase("inapp", InAppBillingService.hold("gem_100"));
        Purchase other = new Purchase("inapp", "{\"productId\":\"gem_200\",\"purchaseToken\":\"t\"}");
        Purchase sub = new Purchase("subs", "{\"productId\":\"vip\",\"purchaseToken\":\"s\"}");
        // A one-element array lets the lambda hand the result list out.
        final List<?>[] got = {null};
        helper.flagStartAsync("consume");
        new BillingHelper.ConsumeTask(helper, Arrays.asList(owned, other, owned, sub),
                new Handler(Looper.getMainLooper()), results -> got[0] = results).run();
        TestEnv.await(() -> got[0] != null);
        int[] codes = new int[got[0].size()];
        for (int i = 0; i < codes.length; i++) codes[i] = ((BillingResult) got[0].get(i)).response;
        // Results follow the list order: the held gem_100 gives 0; gem_200, never held, gives 8;
        // the second gem_100, already consumed by the first, gives 8; the subs purchase gives
        // -1010.
        assertEquals("[0, 8, 8, -1010]", Arrays.toString(codes));
        // Flagging another operation at the end checks that the task left no operation flagged.
        helper.flagStartAsync("next");
    }
}
