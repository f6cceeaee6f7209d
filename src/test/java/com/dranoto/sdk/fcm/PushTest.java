/*
 * Feeds FCM data messages to PangSdkMessagingService as intents and checks the notifications
 * posted through the shadow NotificationManager. It also checks the NotificationEventActivity that
 * a tap opens and how the FCM token reaches login. Notification ids come from the sortID field, so
 * each push picks a distinct id and tests read the notification back with shown. Tap tests first
 * reset PangApplication's static state so that no activity counts as running. They then check the
 * PushClicked requests on the shared SdkServer and the payload handed to an
 * OnNotificationEventListener activity.
 */
package com.dranoto.sdk.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notifications from FCM data messages, tapping them, and the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application that the service posts with, and whose resources the
     * expectations read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager manager;
    private SdkServer server;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        server = SdkServer.shared();
        manager = app.getSystemService(NotificationManager.class);
    }

    /** FCM starts the service with a data message, as the manifest's MESSAGING_EVENT filter receives it. */
    private static void push(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        // create followed by startCommand runs the service's start path once with this intent.
        Robolectric.buildService(PangSdkMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification shown(int id) {
        // Returns null when no notification with that id was posted.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" rather than throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Channel "dranoto", big text, id from sortID, the app icon; or the channel the message names. */
    @Test
    public void dataMessageShowsNotification() {
        push("title", "Event", "content", "Double rewards today", "sortID", "12");
        Notification n = shown(12);
        assertEquals("dranoto", n.getChannelId());
        // The default channel is created with the app's default_notification_channel_name as its
        // name.
        assertEquals(app.getString(R.string.default_notification_channel_name), manager.getNotificationChannel("dranoto").getName());
        assertEquals("Event", text(n, Notification.EXTRA_TITLE));
        assertEquals("Double rewards today", text(n, Notification.EXTRA_BIG_TEXT));
        // The small icon is the application's own icon resource.
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());

        // A channel JSON with an id and a name creates that channel, and the notification is
        // posted to it.
        push("title", "Raid", "content", "Boss is up", "sortID", "13", "channel", "{\"id\":\"raid\",\"name\":\"Raids\"}");
        assertEquals("raid", shown(13).getChannelId());
        assertEquals("Raids", manager.getNotificationChannel("raid").getName());
    }

    /** The locale map for the SDK language; fewer than two entries or empty content drop; empty title is the app label. */
    @Test
    public void localeAndEmptyFieldRules() {
        PangSdk.getInstance().setLanguage("en");
        // The en entry of locale replaces the title and the content with its two strings. The next
        // push has no entry for the SDK language, so it keeps its plain fields.
        push("title", "t", "content", "c", "sortID", "1", "locale", "{\"en\":[\"Hello\",\"World\"],\"ko\":[\"a\",\"b\"]}");
        assertEquals("Hello", text(shown(1), Notification.EXTRA_TITLE));
        assertEquals("World", text(shown(1), Notification.EXTRA_TEXT));
        push("title", "t", "content", "c", "sortID", "2", "locale", "{\"ko\":[\"a\",\"b\"]}");
        assertEquals("t", text(shown(2), Notification.EXTRA_TITLE));

        // A locale entry holding one string, or an empty content, leaves the notification
        // unposted.
        push("title", "t", "content", "c", "sortID", "3", "locale", "{\"en\":[\"Hello\"]}");
        push("title", "t", "content", "", "sortID", "4");
        assertNull(shown(3));
        assertNull(shown(4));

        // A missing title falls back to app_name.
        push("content", "c", "sortID", "5");
        assertEquals(app.getString(R.string.app_name), text(shown(5), Notification.EXTRA_TITLE));
    }

    /** As in a new process: no activity runs, and PangApplication watches this test's application. */
    private void freshProcess() {
        // Both statics are cleared so that setApplication starts from nothing and no component
        // counts as current.
        ReflectionHelpers.setStaticField(PangApplication.class, "application", null);
        ReflectionHelpers.setStaticField(PangApplication.class, "currentComponentName", null);
        PangApplication.setApplication(app);
    }

    /**
     * An activity that implements no listener, used only so that some activity is running.
     */
    public static class Plain extends Activity {}

    /**
     * Records each payload passed to onReceiveNotificationData, in order.
     */
    public static class Listener extends Activity implements OnNotificationEventListener {
        final List<String> received = new ArrayList<>();

        @Override public void onReceiveNotificationData(String extra) { received.add(extra); }
    }

    /** PushClicked with the id, the game started when nothing runs, the payload delivered once to a listener. */
    @Test
    public void tapReportsStartsGameAndDeliversPayloadOnce() throws Exception {
        freshProcess();
        push("title", "t", "content", "c", "sortID", "6", "id", "77", "extra", "{\"gift\":1}");
        // The notification's content PendingIntent is unwrapped to its saved Intent, which is then
        // handed to NotificationEventActivity.
        Intent tap = shadowOf(shown(6).contentIntent).getSavedIntent();
        NotificationEventActivity event = Robolectric.buildActivity(NotificationEventActivity.class, tap).create().get();
        // The event activity finishes at once and, because no activity is running, starts
        // MainActivity.
        assertTrue(event.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());
        // PushClicked is sent in the background, so the test waits for it and then checks the id
        // 77 taken from the message.
        TestEnv.await(() -> !server.requests("/Tracking/PushClicked").isEmpty());
        assertEquals(77, server.requests("/Tracking/PushClicked").get(0).getInt("id"));

        // an older notification keeps its own id and payload
        push("title", "t", "content", "d", "sortID", "8", "id", "78", "extra", "{\"gift\":2}");
        // Posting a second notification must not change the first one's PendingIntent extras.
        assertEquals("77", shadowOf(shown(6).contentIntent).getSavedIntent().getStringExtra("id"));

        // Plain runs first and receives nothing. The payload still reaches Listener exactly once,
        // even after a second resume.
        Robolectric.buildActivity(Plain.class).setup();
        ActivityController<Listener> listener = Robolectric.buildActivity(Listener.class).setup();
        listener.pause().resume();
        assertEquals(Arrays.asList("{\"gift\":1}"), listener.get().received);
    }

    /** Only ids above 0 are reported; a running activity means no new game start. */
    @Test
    public void tapWithoutIdWhileGameRuns() {
        freshProcess();
        Robolectric.buildActivity(Plain.class).setup();
        // An id of 0 is not reported, and the running Plain activity means the tap starts no
        // MainActivity.
        push("title", "t", "content", "c", "sortID", "7", "id", "0");
        Intent tap = shadowOf(shown(7).contentIntent).getSavedIntent();
        NotificationEventActivity event = Robolectric.buildActivity(NotificationEventActivity.class, tap).create().get();
        assertNull(shadowOf(event).getNextStartedActivity());
        TestEnv.settle();
        assertTrue(server.requests("/Tracking/PushClicked").isEmpty());
    }

    /** Every waiting receiver gets the token once, a later request at once; login sends it as push_id. */
    @Test
    public void tokenReachesReceiversAndLogin() throws Exception {
        FcmTokenRequestHelper helper = new FcmTokenRequestHelper();
        List<String> got = new ArrayList<>();
        // Both requests arrive before a token exists, so neither receiver is called synchronously.
        helper.requestToken(got::add);
        helper.requestToken(got::add);
        assertTrue(got.isEmpty());
        TestEnv.await(() -> got.size() == 2);
        // Settling after both answers ensures no extra delivery is left pending before the next
        // request.
        TestEnv.settle();
        String token = got.get(0);
        assertNotNull(token);
        // Once the token is known, a new request is answered at once, giving three equal tokens.
        helper.requestToken(got::add);
        assertEquals(Arrays.asList(token, token, token), got);

        MainActivity activity = SdkTestSupport.startMain().get();
        // Starting MainActivity stores the same token in the session as pushToken.
        TestEnv.await(() -> token.equals(ApiBase.SessionState.SessionHolder.getInstance().pushToken));
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("p-1", "p-1@example.com", "p-1");
        Preferences.PreferencesHolder.getInstance().saveLoginType(LoginManager.GOOGLE);
        activity.login();
        // MainActivity's own login result, so the answer does not reach the next test
        SdkTestSupport.unityArg("LoginSuecessResult");
        // The /Login request body carries the token under device.push_id.
        assertEquals(token, server.requests("/Login").get(0).getJSONObject("device").getString("push_id"));
    }
}
