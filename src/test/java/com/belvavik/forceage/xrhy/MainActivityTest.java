/*
 * Drives MainActivity under Robolectric and checks two kinds of results: the strings it sends to
 * Unity, which are recorded in UnityPlayer.messages, and its direct answers to Unity's queries.
 * Each test starts from SdkTestSupport.reset and ends with forgetInit, so one test's init state
 * does not reach the next.
 */
package com.belvavik.forceage.xrhy;

import static com.dranoto.sdk.SdkTestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What Unity asks of MainActivity, and the deep links it reads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        SdkTestSupport.reset();
    }

    @After
    public void tearDown() {
        SdkTestSupport.forgetInit();
    }

    /**
     * Counts exact matches only, so a message sent twice gives 2. It holds the shared list's lock
     * while streaming, so an appender that takes the same lock cannot change the list mid-count.
     */
    private static long count(String message) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().filter(message::equals).count();
        }
    }

    /** InitData once both the SDK's init and SetUnityInit are done; DetectionUpdate sends InitGame. */
    @Test
    public void launchTellsUnity() {
        MainActivity activity = SdkTestSupport.startInitialized();
        // Lets pending init work finish first, so the zero below shows that InitData waits for
        // SetUnityInit and not merely for timing.
        TestEnv.settle();
        assertEquals(0, count("StartUp.InitData(1)"));
        activity.SetUnityInit();
        // Exactly one: completing the second condition sends InitData once, not once per
        // condition.
        assertEquals(1, count("StartUp.InitData(1)"));
        activity.DetectionUpdate();
        assertTrue(unity("StartUp.InitGame(1)"));
    }

    /** App name, manifest meta-data (or null), clipboard, channel id, language by index. */
    @Test
    public void answersUnityQueries() throws Exception {
        MainActivity activity = SdkTestSupport.startInitialized();
        assertEquals("Force Age", activity.AppName());
        // getMeta answers nothing directly; each call's result arrives as a ResultMeta message,
        // and a missing key gives the literal null.
        activity.getMeta("com.facebook.sdk.ApplicationId");
        activity.getMeta("absent");
        assertTrue(unity("__SingletonGlobal__.ResultMeta(" + activity.getString(com.dranoto.sdk.R.string.facebook_app_id) + ")"));
        assertTrue(unity("__SingletonGlobal__.ResultMeta(null)"));
        activity.CopyTextToClipboard("gift-code");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("gift-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hanguoanzhuo", activity.ChannelId());
        assertEquals("zh_TW", PangSdk.getInstance().getLanguage());
        activity.setLanguage("1");
        // Index 1 switches the language to ko; 9 maps to nothing, so the language stays ko and is
        // not reset.
        activity.setLanguage("9");
        assertEquals("ko", PangSdk.getInstance().getLanguage());
    }

    /** An adjust link at launch, then a dynamic link and an app link as new intents, read without error. */
    @Test
    public void deepLinksAreRead() {
        Intent adjust = new Intent(Intent.ACTION_VIEW, Uri.parse("starfieldadjust://adjust.example/open"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, adjust).setup();
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://game.example/login");
        // Sent through onNewIntent to the already resumed activity, with an applink bundle holding
        // a target_url extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forceage.page.link/?link=https://game.example/open"))
                .putExtra("al_applink_data", appLink));
        TestEnv.settle();
        // Only checks that the activity survives both links; what they open is not asserted.
        assertFalse(controller.get().isFinishing());
    }
}
