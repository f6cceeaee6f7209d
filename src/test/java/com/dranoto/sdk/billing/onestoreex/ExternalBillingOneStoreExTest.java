/*
 * Drives purchases, queries and consumes that go through a web payment page instead of a store
 * app: MainActivity starts OneStoreExActivity, which loads a billing URL into a WebView and takes
 * the page's answer through the IamPort JavaScript bridge. setUp() logs in, so the session holds a
 * user token before any billing call. payClick() is the shared entry: it sets the SIM state the
 * URL reports, starts the payment activity and returns its WebView. Tests then play the page
 * through bridge() or the WebViewClient, and read results from UnityPlayer.messages, the server's
 * recorded requests and receipts the server decrypts.
 */
package com.dranoto.sdk.billing.onestoreex;

import static com.dranoto.sdk.SdkTestSupport.unityArg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;

/** ONE store external billing from MainActivity (ONE store variant, onestore_externalbilling true), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExternalBillingOneStoreExTest {
    /**
     * price 1100, serverID 7, productName, roleID and extension give o = 1100_7_Gems_r42_x;
     * serverName gives c = Alpha.
     */
    private static final String PAY = "{\"productID\":\"gem_100\",\"price\":1100,\"serverID\":\"7\","
            + "\"productName\":\"Gems\",\"roleID\":\"r42\",\"extension\":\"x\",\"serverName\":\"Alpha\"}";
    /**
     * The session is a process-wide holder, so one final reference sees login's token and the
     * tokens checked in receipts.
     */
    private final ApiBase.SessionState session = ApiBase.SessionState.SessionHolder.getInstance();
    private SdkServer server;
    private MainActivity activity;
    private ActivityController<OneStoreExActivity> payment;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        server = SdkServer.shared();
        activity = SdkTestSupport.startMain().get();
        TestEnv.await(() -> session.gameInfo != null);
        // Login type 1 and a signed-in account are stored before login(); the wait ends when the
        // user token reaches the session.
        Preferences.PreferencesHolder.getInstance().saveLoginType(1);
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("p-1", "p-1@example.com", "p-1");
        activity.login();
        TestEnv.await(() -> session.userToken != null);
    }

    /** Unity's PayClick, then the payment activity it starts; returns its WebView once the page is loaded. */
    private WebView payClick() {
        activity.PayClick(PAY);
        // The controller is built but not set up yet, so the SIM can be changed before setup()
        // runs the activity and the URL it builds already carries sim=45005.
        payment = Robolectric.buildActivity(OneStoreExActivity.class, shadowOf(activity).getNextStartedActivity());
        TelephonyManager telephony = (TelephonyManager) payment.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("45005");
        payment.setup();
        // Waits for either outcome: the activity finishing, as when the payload is refused, or its
        // content view being set; after finishing, the returned view may be null.
        TestEnv.await(() -> payment.get().isFinishing() || shadowOf(payment.get()).getContentView() != null);
        return (WebView) shadowOf(payment.get()).getContentView();
    }

    private static OneStoreExActivity.IamPortBridge bridge(WebView view) {
        // The page reaches the activity through the object registered under the name IamPort; the
        // test calls it directly as the page would.
        return (OneStoreExActivity.IamPortBridge) shadowOf(view).getJavascriptInterface("IamPort");
    }

    private BillingCallback.ConsumeResult consume(ConsumableReceipt receipt) {
        // A one-element array lets the anonymous callback hand its result out.
        BillingCallback.ConsumeResult[] result = new BillingCallback.ConsumeResult[1];
        PurchaseManager.getInstance().consume(activity, receipt, new BillingCallback<BillingCallback.ConsumeResult>() {
            @Override
            public void onResult(BillingCallback.ConsumeResult r) {
                result[0] = r;
            }
        });
        TestEnv.await(() -> result[0] != null);
        return result[0];
    }

    /** The page URL carries installer, SIM, adid and the encoded token; the page's unpaid answer gives 6. */
    @Test
    public void payClickUnpaid() throws Exception {
        WebView view = payClick();
        // Only the first /BillingPayload request of the test is read.
        JSONObject body = server.requests("/BillingPayload").get(0);
        assertEquals("gem_100", body.getString("productID"));
        assertEquals("{\"o\":\"1100_7_Gems_r42_x\",\"c\":\"Alpha\"}", body.getJSONObject("payload").toString());
        // The URL's query in order: the installer, the SIM operator set in payClick(), the
        // advertising id, and the billing token URL-encoded as UTF-8.
        assertEquals(Constants.getBillingUrl() + "?install=UNKNOWN_INSTALLER&sim=45005&adid="
                        + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()
                        + "&billing_token=" + URLEncoder.encode(server.lastBillingToken(), "utf-8"),
                shadowOf(view).getLastLoadedUrl());

        // An unpaid answer from the page becomes PayResult 6 and closes the activity.
        bridge(view).onResult(false, "Payment was not completed");
        assertEquals("6", unityArg("PayResult"));
        assertTrue(payment.get().isFinishing());
    }

    /** A paid page answers with the order, handed to Unity encrypted; a refused payload gives 1001. */
    @Test
    public void paidAnswerAndRefusedPayload() throws Exception {
        WebView view = payClick();
        // The order names this purchase's billing token as its orderId.
        String order = "{\"productId\":\"gem_100\",\"orderId\":\"" + server.lastBillingToken() + "\"}";
        bridge(view).onResult(true, order);
        // HGPayResult carries the order encrypted; decrypting it gives back exactly the string the
        // page sent.
        assertEquals(order, server.decryptReceipt(unityArg("HGPayResult")));

        // The refusal is set after the first purchase, so only the second payClick sees error
        // 1500, which reaches Unity as 1001.
        server.refuse("/BillingPayload", 1500, "No such product");
        payClick();
        assertEquals("1001", unityArg("PayResult"));
        assertTrue(payment.get().isFinishing());
    }

    /** Nothing paid gives no message; a paid order comes back as a receipt the server can decrypt. */
    @Test
    public void queryConsumable() throws Exception {
        activity.queryConsumable();
        // the manager logs the answer to the server as it hands it to MainActivity
        TestEnv.await(() -> server.requests("/SDKLog").stream().anyMatch(r -> r.optString("log").contains("\"onQueryConsumable\"")));
        // Checked after the log line, so any message for this query would already be queued.
        assertFalse(UnityPlayer.messages.stream().anyMatch(m -> m.contains("HGPayConsumableResult")));

        payClick();
        String token = server.lastBillingToken();
        // The order is marked paid on the server without going through the page, so the next query
        // finds it.
        assertTrue(server.markPaid(token));
        activity.queryConsumable();
        // The decrypted receipt names the market, the session's user token and the paid order.
        JSONObject receipt = new JSONObject(server.decryptReceipt(unityArg("HGPayConsumableResult")));
        assertEquals("onestore", receipt.getString("market"));
        assertEquals(session.userToken, receipt.getString("user_token"));
        assertEquals(token, receipt.getJSONArray("receipt").getJSONObject(0).getString("orderId"));
    }

    /** PayConsume consumes a paid order once; an empty receipt ends with 2. */
    @Test
    public void payConsume() {
        payClick();
        String token = server.lastBillingToken();
        server.markPaid(token);
        // PayConsume consumes the first paid order through MainActivity.
        activity.PayConsume("gem_100", token);
        // MainActivity's consume has its answer before the next consume takes the manager's one callback
        TestEnv.await(() -> ShadowLog.getLogsForTag("PayClick").stream().anyMatch(item -> item.msg.equals("======PayConsume===isok============")));
        // The first order was already consumed, so consuming it again succeeds for none: count 0.
        assertEquals(0, consume(new ConsumableReceipt("gem_100", token)).getSuccessCount());

        payClick();
        String second = server.lastBillingToken();
        server.markPaid(second);
        // The second order is paid and not yet consumed, so it succeeds once.
        assertEquals(1, consume(new ConsumableReceipt("gem_100", second)).getSuccessCount());
        assertEquals(2, consume(new ConsumableReceipt()).getResponse());
        // Three consume requests reach the server: PayConsume's and the two consume() calls with a
        // receipt; the empty receipt sends none.
        assertEquals(3, server.requests("/IamPort/Consume").size());
    }

    /** A dranoto_sdk:// link loads its target; the page keeps http(s) and hands other schemes to the system. */
    @Test
    public void returnLinkAndOtherSchemes() {
        WebView view = payClick();
        String target = server.address() + "/pages/return";
        payment.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dranoto_sdk://" + target)));
        assertEquals(target, shadowOf(view).getLastLoadedUrl());

        OSExWebViewClient client = (OSExWebViewClient) shadowOf(view).getWebViewClient();
        // false leaves an http(s) target for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(view, target));
        // true means the client took the link and started an ACTION_VIEW activity for it, checked
        // next.
        assertTrue(client.shouldOverrideUrlLoading(view, "ispmobile://pay?order=1"));
        Intent app = shadowOf(payment.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("ispmobile://pay?order=1", app.getDataString());
    }
}
