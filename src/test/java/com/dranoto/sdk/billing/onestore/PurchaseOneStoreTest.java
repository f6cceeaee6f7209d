/*
 * Drives ONE store purchases, queries and consumes from MainActivity through OneStoreActivity,
 * with the store's billing service registered in Robolectric's package manager. Each test starts
 * from reset(), waits for init to fill the session's game info, then clears Unity messages so only
 * what the test causes is checked. Most tests follow one order: installStore() or not, optionally
 * login(), the MainActivity call, storeActivity() to start the activity MainActivity asked for,
 * then purchaseScreen() when a purchase screen is expected. Outcomes are read from the server's
 * recorded requests, the activity's finishing state and UnityPlayer.messages.
 */
package com.dranoto.sdk.billing.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.onestore.extern.iap.InAppPurchaseService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

/** Purchases through ONE store from MainActivity, against the server and ONE store service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOneStoreTest {
    /**
     * The payload checked below is built from these fields: price, serverID, productName, roleID
     * and extension joined by underscores give o = 1200_7_Gems_r42_x, and serverName gives c =
     * Alpha.
     */
    private static final String PAY = "{\"productID\":\"gem_60\",\"price\":1200,\"serverID\":\"7\","
            + "\"productName\":\"Gems\",\"roleID\":\"r42\",\"extension\":\"x\",\"serverName\":\"Alpha\"}";
    private MainActivity main;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        main = SdkTestSupport.startMain().get();
        // Init finishes on a background request; gameInfo appearing in the session is the sign
        // that it is done.
        TestEnv.await(() -> ApiBase.SessionState.SessionHolder.getInstance().gameInfo != null);
        // Messages sent during init are cleared so each test sees only its own.
        clearUnity();
    }

    private static void clearUnity() {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** Installs the ONE store service app as the device would hold it, and returns its service. */
    static InAppPurchaseService installStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is made resolvable by package, by component and by the bind action's intent
        // filter, so a bind with that action finds this component.
        ComponentName cn = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        PackageInfo pi = new PackageInfo();
        pi.packageName = cn.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        // setupService creates the service; its binder from onBind is what any bind to cn receives
        // from then on.
        InAppPurchaseService store = Robolectric.setupService(InAppPurchaseService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, store.onBind(null));
        return store;
    }

    private void login() {
        // Login type 1 and a signed-in account are stored before login(); the wait ends when the
        // server's user token reaches the session.
        Preferences.PreferencesHolder.getInstance().saveLoginType(1);
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("p-1", "p-1@example.com", "p-1");
        main.login();
        TestEnv.await(() -> ApiBase.SessionState.SessionHolder.getInstance().userToken != null);
        // Messages sent by login are dropped so the purchase's messages are the only ones left.
        clearUnity();
    }

    /** Starts the OneStoreActivity that MainActivity asked for, as the system would. */
    private OneStoreActivity storeActivity() {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // start, not this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OneStoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OneStoreActivity.class, intent).setup().get();
    }

    /** Waits for the purchase screen, runs it and hands its result back to the activity. */
    private static void purchaseScreen(OneStoreActivity activity) {
        Intent[] started = {null};
        TestEnv.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Only a start with request code 1001 is kept; any other start found here is taken off
            // the queue and dropped.
            if (next != null && next.requestCode == 1001) started[0] = next.intent;
            return started[0] != null;
        });
        Intent intent = started[0];
        // The purchase screen is created from the same intent, and its result, read once setup()
        // has run it, is delivered to the activity the way onActivityResult would receive it.
        InAppPurchaseService.PurchaseScreen screen = Robolectric.buildActivity(InAppPurchaseService.PurchaseScreen.class, intent).setup().get();
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static List<String> unity() {
        synchronized (UnityPlayer.messages) {
            // Returns the live list, not a copy; the lock covers only reading the reference, so
            // the caller's assertions run outside it.
            return UnityPlayer.messages;
        }
    }

    /** Product details, the payload at /BillingPayload, the purchase screen; cancelled, the activity just finishes. */
    @Test
    public void payClickCancelled() throws Exception {
        installStore();
        login();
        main.PayClick(PAY);
        OneStoreActivity activity = storeActivity();
        purchaseScreen(activity);

        // Only the first /BillingPayload request is checked; its payload holds o and c as built
        // from PAY.
        assertEquals("{\"o\":\"1200_7_Gems_r42_x\",\"c\":\"Alpha\"}",
                SdkServer.shared().requests("/BillingPayload").get(0).getJSONObject("payload").toString());
        assertTrue(activity.isFinishing());
        // A cancelled purchase sends nothing to Unity at all.
        assertTrue(unity().isEmpty());
    }

    /** A purchase the test grants is refused by SignatureVerifier; Unity gets that code. */
    @Test
    public void payClickGrantedPurchaseFailsVerification() {
        // payNextPurchase() makes the next purchase screen return a purchase; because the test
        // grants it itself, signature checking refuses it with 1005.
        installStore().payNextPurchase();
        login();
        main.PayClick(PAY);
        OneStoreActivity activity = storeActivity();
        purchaseScreen(activity);

        // Exactly this one message, with nothing before or after it.
        assertEquals(Collections.singletonList("__SingletonGlobal__.PayResult(1005)"), unity());
        assertTrue(activity.isFinishing());
    }

    /** Nothing owned: the query succeeds empty and Unity hears nothing. */
    @Test
    public void queryConsumableWithNothingOwned() {
        installStore();
        // No login here: the query runs without a user token.
        main.queryConsumable();
        OneStoreActivity activity = storeActivity();
        // Finishing is the only sign the query is over, since an empty result sends nothing to
        // Unity.
        TestEnv.await(activity::isFinishing);
        assertTrue(unity().isEmpty());
    }

    /** Consuming a product that is not owned ends with 12. */
    @Test
    public void payConsumeNotOwned() {
        installStore();
        // A one-element array lets the anonymous callback hand its result out.
        final BillingCallback.ConsumeResult[] got = {null};
        ConsumableReceipt receipt = new ConsumableReceipt();
        // The store holds nothing in this test, so this product and order cannot be found owned.
        receipt.put("gem_60", "ONESTORE1");
        PurchaseManager.getInstance().consume(main, receipt, new BillingCallback<BillingCallback.ConsumeResult>() {
            @Override public void onResult(BillingCallback.ConsumeResult r) { got[0] = r; }
        });
        // The activity is not kept; starting it is what runs the consume and later calls back.
        storeActivity();
        TestEnv.await(() -> got[0] != null);
        assertEquals(12, got[0].getResponse());
    }

    /** No ONE store service app: 520, and the install/update page is opened. */
    @Test
    public void noStoreServiceAsksToInstall() {
        // No installStore(), so the store's service app is absent from the package manager.
        main.PayClick(PAY);
        OneStoreActivity activity = storeActivity();
        // The activity opens the store's page for the service app before reporting 520 and
        // finishing.
        assertEquals("onestore://common/product/OA00018282", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Collections.singletonList("__SingletonGlobal__.PayResult(520)"), unity());
        assertTrue(activity.isFinishing());
    }
}
