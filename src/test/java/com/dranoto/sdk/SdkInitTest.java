/*
 * Runs MainActivity's init against the shared test server and checks each stage: the terms
 * fragment, the stored agreement, the server's notice and finally InitData to Unity. Server
 * settings in gameInfo and the stored prefs are edited before a start to choose a path. Calls
 * records what a direct init or initData reports. The failure tests show that an init which failed
 * can be started again through initData.
 */
package com.dranoto.sdk;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.exits;
import static com.dranoto.sdk.SdkTestSupport.string;
import static com.dranoto.sdk.SdkTestSupport.text;
import static com.dranoto.sdk.SdkTestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's init through terms and notices, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private static final String INIT_DATA = "StartUp.InitData(1)";
    /**
     * These are the SDK's own preferences, so values seeded here are the ones init reads for the
     * terms skip rule.
     */
    private final SharedPreferences prefs = Preferences.PreferencesHolder.getInstance().prefs;
    private SdkServer server;
    private JSONObject gameInfo;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        server = SdkServer.shared();
        // This is the live settings object the test server serves; changes made before a start are
        // what that start's init receives.
        gameInfo = server.settings().getJSONObject("game_info");
    }

    /**
     * completed counts onCompleted calls; error stays null until onError and then holds the latest
     * code.
     */
    static class Calls implements PangSdk.PangSdkInitializeListener {
        int completed;
        Integer error;

        @Override public void onCompleted() { completed++; }
        @Override public void onError(int code, String message) { error = code; }
    }

    /** Terms (confirm only with both boxes), stored agreement, the notice, then InitData (Unity being up already). */
    @Test
    public void firstStartShowsTermsThenNoticeThenTellsUnity() throws Exception {
        MainActivity activity = SdkTestSupport.startMain().get();
        TermsFragment terms = awaitTop(activity, TermsFragment.class);
        // Unity reports ready while the terms are still showing, so InitData must wait for the
        // rest of init.
        activity.SetUnityInit();
        CompoundButton termsBox = terms.getView().findViewById(R.id.checkTerms);
        termsBox.setChecked(true);
        // One checked box is not enough: confirm stays disabled until privacy is checked too.
        assertFalse(terms.getView().findViewById(R.id.btnConfirm).isEnabled());
        ((CompoundButton) terms.getView().findViewById(R.id.checkPrivacy)).setChecked(true);
        click(terms, R.id.btnConfirm);

        assertTrue(prefs.getBoolean("agreement", false));
        // The stored URLs are the server's, and a later start compares against them.
        assertEquals(gameInfo.getString("terms_of_service"), prefs.getString("terms_service_url", null));
        assertEquals(gameInfo.getString("privacy_policy"), prefs.getString("privacy_policy_url", null));
        MessageDialogFragment notice = awaitTop(activity, MessageDialogFragment.class);
        assertEquals("Welcome to the test server.", text(notice, R.id.message));
        // Still nothing is sent to Unity while the notice is open.
        assertFalse(unity(INIT_DATA));
        click(notice, R.id.buttonPositive);
        TestEnv.await(() -> unity(INIT_DATA));
    }

    /** Terms closed without agreement ask to finish; finishing closes the activity they were shown on. */
    @Test
    public void termsClosedWithoutAgreementAskToFinish() {
        MainActivity activity = SdkTestSupport.startMain().get();
        awaitTop(activity, TermsFragment.class);
        // Popping the back stack removes the terms as back would, with no agreement given.
        activity.getFragmentManager().popBackStackImmediate();
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(ask, R.string.dialog_cancel_terms_msg), text(ask, R.id.message));
        // On this dialog the negative button is the one that finishes.
        assertTrue(exits(() -> click(ask, R.id.buttonNegative)));
        assertTrue(activity.isFinishing());
    }

    /** The skip rule: agreed terms with the same URLs are not shown again; a changed URL shows them. */
    @Test
    public void laterStartSkipsTermsUntilTheirUrlsChange() throws Exception {
        prefs.edit().putBoolean("agreement", true)
                .putString("terms_service_url", gameInfo.getString("terms_of_service"))
                .putString("privacy_policy_url", gameInfo.getString("privacy_policy")).commit();
        MainActivity activity = SdkTestSupport.startMain().get();
        click(awaitTop(activity, MessageDialogFragment.class), R.id.buttonPositive);
        activity.SetUnityInit();
        TestEnv.await(() -> unity(INIT_DATA));
        // The terms fragment was never added; the lookup uses its class-name tag.
        assertNull(activity.getFragmentManager().findFragmentByTag(TermsFragment.class.getName()));

        SdkTestSupport.forgetInit();
        // Changing only the privacy URL is enough to show the terms again on the next start.
        gameInfo.put("privacy_policy", server.address() + "/pages/privacy-2");
        awaitTop(SdkTestSupport.startMain().get(), TermsFragment.class);
    }

    /** Init state machine: a second init while one runs is dropped; after completion init completes at once. */
    @Test
    public void secondInitIsDroppedWhileRunningAndCompletesAtOnceAfter() {
        MainActivity activity = SdkTestSupport.startMain().get();
        TermsFragment terms = awaitTop(activity, TermsFragment.class);
        Calls dropped = new Calls();
        // Called while the first init is still waiting on the terms; this listener must get
        // neither callback.
        PangSdk.getInstance().init(activity, dropped);
        click(terms, R.id.btnAll);
        click(terms, R.id.btnConfirm);
        click(awaitTop(activity, MessageDialogFragment.class), R.id.buttonPositive);
        activity.SetUnityInit();
        TestEnv.await(() -> unity(INIT_DATA));
        assertEquals(0, dropped.completed);
        assertNull(dropped.error);

        Calls later = new Calls();
        PangSdk.getInstance().init(activity, later);
        // Checked right after the call with no await, because a completed init answers
        // synchronously. The server saw only one init request in total.
        assertEquals(1, later.completed);
        assertEquals(1, server.requests("").size());
    }

    /** A server refusal shows the network error dialog; initData hands the result to the listener. */
    @Test
    public void serverRefusalShowsNetworkErrorOrReachesInitDataListener() {
        // The server answers the init path with code 1500 and a message instead of settings.
        server.refuse("", 1500, "Under maintenance");
        MainActivity activity = SdkTestSupport.startMain().get();
        MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(dialog, R.string.dialog_network_error_msg), text(dialog, R.id.message));
        // This dialog offers OK, unlike the network failure's finish-game button.
        assertEquals(string(dialog, android.R.string.ok), text(dialog, R.id.buttonPositive));
        assertFalse(unity(INIT_DATA));

        // the failed init may be started again
        Calls calls = new Calls();
        // The refusal is still in place, so the retry reports 1500 to the listener instead of
        // showing a dialog.
        PangSdk.getInstance().initData(activity, calls);
        TestEnv.await(() -> calls.error != null);
        assertEquals(1500, (int) calls.error);
    }

    /** A network failure shows the finish-game dialog; initData reports the failure instead. */
    @Test
    public void networkFailureShowsFinishDialogOrReachesInitDataListener() {
        // Points the SDK at an address where no test server runs, so the init request fails at the
        // network level.
        System.setProperty(SdkServer.PROPERTY, "http://127.0.0.1:1");
        try {
            MainActivity activity = SdkTestSupport.startMain().get();
            MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
            assertEquals(string(dialog, R.string.finish_game), text(dialog, R.id.buttonPositive));
            assertTrue(exits(() -> click(dialog, R.id.buttonPositive)));
            assertTrue(activity.isFinishing());

            MainActivity next = SdkTestSupport.startInitialized();
            SdkTestSupport.forgetInit();
            Calls calls = new Calls();
            // After forgetInit, initData starts a new init, which reports an error without ever
            // completing.
            PangSdk.getInstance().initData(next, calls);
            TestEnv.await(() -> calls.error != null);
            assertEquals(0, calls.completed);
        } finally {
            // Restores the real server address even if an assertion fails, so later tests reach
            // the server.
            System.setProperty(SdkServer.PROPERTY, server.address());
        }
    }
}
