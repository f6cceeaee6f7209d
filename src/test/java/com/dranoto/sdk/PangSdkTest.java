/*
 * Exercises MainActivity's SDK-facing calls on an activity that setUp brings through init. Each
 * test checks the effects on SDK state, on requests recorded by the test server, on started
 * intents and on shown dialogs. awaitTop finds the dialog on top and click presses its buttons.
 * exits wraps the actions expected to end the process.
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.stubs.server.SdkServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK calls MainActivity makes for Unity and the player after init. */
@RunWith(RobolectricTestRunner.class)
public class PangSdkTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        activity = SdkTestSupport.startInitialized();
    }

    @Test
    public void setLanguageTakesUnityCodesAndIgnoresOthers() {
        assertEquals("zh_TW", PangSdk.getInstance().getLanguage());
        activity.setLanguage("1");
        assertEquals("ko", PangSdk.getInstance().getLanguage());
        // 7 maps to no language, so ko stays.
        activity.setLanguage("7");
        assertEquals("ko", PangSdk.getInstance().getLanguage());
    }

    /** ResultPush 1 without a login; 0 once the server accepts, and only then is the night flag kept. */
    @Test
    public void updatePushFlagsAnswersUnityAndKeepsAcceptedNightFlag() throws Exception {
        // With no user token the SDK answers 1, and the night flag keeps its earlier value, true.
        activity.UpdatePushFlags(true, false);
        TestEnv.await(() -> unity("__SingletonGlobal__.ResultPush(1)"));
        assertTrue(PangSdk.getInstance().getPushFlagNight());

        ApiBase.SessionState session = ApiBase.SessionState.SessionHolder.getInstance();
        // Logs a guest in directly and stores its token in the session, so the next update is sent
        // as that user.
        new RequestLogin("guest", "push-user", null).execute(new Request.OnRequestListener<RequestLogin>() {
            @Override public void onSuccess(RequestLogin request) { session.userToken = request.data.user_token; }
            @Override public void onError(RequestLogin request) { }
        });
        TestEnv.await(() -> session.userToken != null);
        activity.UpdatePushFlags(true, false);
        TestEnv.await(() -> unity("__SingletonGlobal__.ResultPush(0)"));
        assertFalse(PangSdk.getInstance().getPushFlagNight());
        // The recorded request also carried false, matching the flag now kept.
        assertFalse(SdkServer.shared().requests("/UpdatePushFlag").get(0).getBoolean("allow_nighttime"));
    }

    /** Back asks first: cancel keeps the game, finish ends it; exit() asks and ends the process. */
    @Test
    public void backAsksBeforeFinishingTheGame() {
        activity.onBackPressed();
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(ask, R.string.dialog_finish_game_ask_msg), text(ask, R.id.message));
        // Cancel removes the dialog and leaves the activity running.
        click(ask, R.id.buttonNegative);
        assertNull(SdkTestSupport.top(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        MessageDialogFragment again = awaitTop(activity, MessageDialogFragment.class);
        // A second back shows the dialog again; confirming ends the process and finishes the
        // activity.
        assertTrue(exits(() -> click(again, R.id.buttonPositive)));
        assertTrue(activity.isFinishing());
        // exit() on a freshly initialized activity ends the process as well.
        assertTrue(exits(() -> SdkTestSupport.startInitialized().exit()));
    }

    @Test
    public void goAppSettingsOpensThisAppsDetails() {
        PangSdk.goAppSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The app-details settings action, with a package: URI naming this app's own package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /** The Google Play variant's rating dialog opens the Play Store page of this package. */
    @Test
    public void ratingDialogOpensTheStorePage() {
        activity.showGameRatingDialog();
        click(awaitTop(activity, MessageDialogFragment.class), R.id.buttonPositive);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent carries a package, so only the store app can handle this store URI built from
        // the package name.
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }
}
