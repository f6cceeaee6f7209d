package com.dranoto.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.LifecycleManager;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** SetData's channel, level and name tracking and the game events of MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private SdkServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // one process, one Application: the lifecycle callbacks follow this test's Application
        Field instance = LifecycleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // init runs only after the static instance is cleared, so a new manager is built for this
        // test's Application; heartbeat() later looks for the channel session among this manager's
        // listeners.
        LifecycleManager.init(RuntimeEnvironment.getApplication());
        server = SdkServer.shared();
        controller = SdkTestSupport.startMain();
        activity = controller.get();
        // The game information arrives over HTTP off the main thread; waiting until gameInfo is
        // set keeps login and SetData from running before the SDK has its settings.
        TestEnv.await(() -> ApiBase.SessionState.SessionHolder.getInstance().gameInfo != null);
        // Events logged during start are dropped, so each test's event indices start at 0.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
    }

    private void login() {
        Preferences.PreferencesHolder.getInstance().saveLoginType(1);
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("t-1", "t-1@example.com", "t-1");
        activity.login();
        TestEnv.await(() -> ApiBase.SessionState.SessionHolder.getInstance().userToken != null);
        // Login's own events are dropped, so the count of two in levelThrottleAndCharacterName
        // covers only the level.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
    }

    private int sent(String path) {
        // requests returns a copy, so each call is a fresh snapshot that await can poll.
        return server.requests(path).size();
    }

    /** Waits for the n-th request on the path (nothing handles the answers of UserData and LeaveChannel). */
    private void await(String path, int n) {
        TestEnv.await(() -> sent(path) == n);
    }

    /** The heartbeat of the channel SetData entered; its session listens to the app's lifecycle. */
    private static ChannelSession.HeartbeatHandler heartbeat() {
        // Gives null until SetData has entered a channel; awaitHeartbeat calls it only after its
        // request count matches, because && stops at the first false test.
        for (LifecycleManager.LifecycleListener listener : LifecycleManager.getInstance(RuntimeEnvironment.getApplication()).listeners) {
            if (listener instanceof ChannelSession) return ((ChannelSession) listener).heartbeat;
        }
        return null;
    }

    /** Waits for the n-th heartbeat and for its answer to be handled: the server's nextsec is kept and, unless 0, the next heartbeat queued. */
    private void awaitHeartbeat(int n) {
        // Read when the wait starts. In heartbeatDefaultIntervalAndStop the value is changed to 0
        // before the second heartbeat, so that wait expects delaySeconds 0 and no queued message.
        int nextsec = server.settings().optInt("channel_nextsec");
        // Counting requests alone would race: the server records the request before the SDK has
        // handled the answer, so a following idle() could run before the next heartbeat is queued.
        TestEnv.await(() -> sent("/Tracking/InTheChannel") == n && heartbeat().delaySeconds == nextsec
                && (nextsec == 0 || heartbeat().hasMessages(0)));
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task that falls due, so
        // heartbeat and throttle delays pass at once in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestEnv.settle();
    }

    /** Enter sends at once and after nextsec; the background pauses it; leave stops it. */
    @Test
    public void channelHeartbeat() throws Exception {
        login();
        // dataType 3 enters a channel named from serverID and serverName: 12 and "Alpha" give
        // "S12.Alpha", which the first heartbeat carries.
        activity.SetData("{\"dataType\":3,\"serverID\":12,\"serverName\":\"Alpha\"}");
        awaitHeartbeat(1);
        assertEquals("S12.Alpha", server.requests("/Tracking/InTheChannel").get(0).getString("channel"));
        // With the settings file's channel_nextsec the next heartbeat is due 60 seconds later:
        // after 59 seconds there is still one request, and after the 60th second there are two.
        idle(59);
        assertEquals(1, sent("/Tracking/InTheChannel"));
        idle(1);
        awaitHeartbeat(2);

        // In the background the heartbeat pauses: 300 seconds bring no third request.
        controller.pause().stop();
        idle(300);
        assertEquals(2, sent("/Tracking/InTheChannel"));
        // Back in the foreground the heartbeat resumes, and the third one is answered within 60
        // seconds.
        controller.restart().resume();
        idle(60);
        awaitHeartbeat(3);

        // dataType 5 leaves the channel.
        activity.SetData("{\"dataType\":5}");
        await("/Tracking/LeaveChannel", 1);
        idle(300);
        // a left channel stays left when the app comes back to the foreground
        controller.pause().stop();
        controller.restart().resume();
        idle(300);
        // Still three: neither the 300 seconds nor the return to the foreground restarted the
        // heartbeat of a channel that was left.
        assertEquals(3, sent("/Tracking/InTheChannel"));
    }

    /** nextsec -1 waits the default 180 to 419 seconds; nextsec 0 stops the heartbeat. */
    @Test
    public void heartbeatDefaultIntervalAndStop() throws Exception {
        login();
        // -1 asks for the default 180 to 419 seconds, so after 179 seconds the second heartbeat is
        // not yet due.
        server.settings().put("channel_nextsec", -1);
        activity.SetData("{\"dataType\":3,\"serverID\":1,\"serverName\":\"B\"}");
        awaitHeartbeat(1);
        idle(179);
        assertEquals(1, sent("/Tracking/InTheChannel"));
        // Changed before the second heartbeat, so its answer brings nextsec 0. 179 + 241 = 420
        // seconds passes the 419-second upper bound, so the second heartbeat has been sent
        // whatever interval was drawn.
        server.settings().put("channel_nextsec", 0);
        idle(241);
        awaitHeartbeat(2);
        // With nextsec 0 nothing is queued, so 1000 more seconds send nothing.
        idle(1000);
        assertEquals(2, sent("/Tracking/InTheChannel"));
    }

    /** Levels wait a third of the interval and the last wins; no number sends nothing; names are sent. */
    @Test
    public void levelThrottleAndCharacterName() throws Exception {
        login();
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        activity.SetData("{\"dataType\":3,\"serverID\":2,\"serverName\":\"C\"}");
        awaitHeartbeat(1);
        // Two levels and a non-number arrive within one window. "x" is dropped, 42 replaces 41,
        // and one UserData goes out 20 seconds (a third of the 60-second interval) after the first
        // level.
        activity.SetData("{\"dataType\":4,\"roleLevel\":\"41\"}");
        activity.SetData("{\"dataType\":4,\"roleLevel\":\"42\"}");
        activity.SetData("{\"dataType\":4,\"roleLevel\":\"x\"}");
        idle(19);
        assertEquals(0, sent("/Tracking/UserData"));
        idle(1);
        await("/Tracking/UserData", 1);
        assertEquals(42, server.requests("/Tracking/UserData").get(0).getJSONObject("data").getInt("level"));
        // Two analytics events were logged since login; the second carries level 42, as a long in
        // Firebase and as an int named fb_level in Facebook.
        assertEquals(2, FirebaseAnalytics.events.size());
        assertEquals(42L, FirebaseAnalytics.events.get(1).second.getLong("level"));
        assertEquals(42, AppEventsLogger.events.get(1).second.getInt("fb_level"));

        // dataType 2 sends a second UserData whose character_added is [serverName, roleName].
        activity.SetData("{\"dataType\":2,\"serverName\":\"C\",\"roleName\":\"Hero\"}");
        await("/Tracking/UserData", 2);
        assertEquals("[\"C\",\"Hero\"]", server.requests("/Tracking/UserData").get(1)
                .getJSONObject("data").getJSONArray("character_added").toString());
    }

    /** Without login nothing is sent. */
    @Test
    public void nothingSentWithoutLogin() {
        // Every dataType is tried once with no user token. After 100 seconds none of the three
        // tracking paths has a request and Firebase has recorded nothing.
        activity.SetData("{\"dataType\":3,\"serverID\":3,\"serverName\":\"D\"}");
        activity.SetData("{\"dataType\":4,\"roleLevel\":\"50\"}");
        activity.SetData("{\"dataType\":2,\"serverName\":\"D\",\"roleName\":\"E\"}");
        activity.SetData("{\"dataType\":5}");
        idle(100);
        assertEquals(0, sent("/Tracking/InTheChannel") + sent("/Tracking/UserData") + sent("/Tracking/LeaveChannel"));
        assertTrue(FirebaseAnalytics.events.isEmpty());
    }

    /** Game events reach both analytics; Firebase keeps only String and Integer values; targets 1 and 2. */
    @Test
    public void gameEvents() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // reportToInt's value reaches Firebase as a long (3L) and Facebook as an int (3).
        activity.reportToInt("stage", 3);
        activity.reportToString("gacha", "ssr");
        assertEquals(3L, FirebaseAnalytics.events.get(0).second.getLong("stage"));
        assertEquals("ssr", FirebaseAnalytics.events.get(1).second.getString("gacha"));
        assertEquals(3, AppEventsLogger.events.get(0).second.getInt("stage"));

        Bundle mixed = new Bundle();
        mixed.putString("s", "v");
        mixed.putBoolean("b", true);
        mixed.putDouble("d", 1.5);
        TrackerBase tracker = TrackerBase.InstanceHolder.getInstance();
        // Target 1 logs to Firebase only and target 2 to Facebook only. Firebase's third event is
        // firebase_only and keeps just the String "s" of the three values; Facebook's third is
        // facebook_only and keeps all three. The totals of 3 show that neither side got the
        // other's event.
        tracker.logEvent2(1, "firebase_only", mixed);
        tracker.logEvent2(2, "facebook_only", mixed);
        assertEquals("firebase_only", FirebaseAnalytics.events.get(2).first);
        assertEquals(1, FirebaseAnalytics.events.get(2).second.size());
        assertEquals(3, FirebaseAnalytics.events.size());
        assertEquals("facebook_only", AppEventsLogger.events.get(2).first);
        assertEquals(3, AppEventsLogger.events.get(2).second.size());
    }
}
