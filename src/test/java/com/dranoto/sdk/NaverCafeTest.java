/*
 * Tests MainActivity's cafe entry points by finding, by tag, the views the cafe SDK adds to the
 * activity's window. initialized() brings the SDK to a completed init with the terms and notice
 * skipped. Tests edit the server's game_info naver settings before calling it, so init reads the
 * changed values. The static helpers and the abstract SearchScreen base are public so subclasses
 * can reuse them.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.HomeScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** showNaverCafe and hideNaverCafe drive the cafe SDK with the game information's settings. */
@RunWith(RobolectricTestRunner.class)
public class NaverCafeTest {
    private JSONObject naver;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // This is the live settings object the test server serves, so edits made here before init
        // are seen by that init.
        naver = SdkServer.shared().settings().getJSONObject("game_info").getJSONObject("naver");
    }

    @After
    public void tearDown() {
        SdkTestSupport.forgetInit();
    }

    /** MainActivity after a full init against the server (terms agreed before, no notice). */
    public static MainActivity initialized() throws Exception {
        JSONObject gameInfo = SdkServer.shared().settings().getJSONObject("game_info");
        // Removing the notice and seeding the stored agreement with the server's own URLs makes
        // init skip both dialogs, so the await below needs no clicks.
        gameInfo.remove("global_notice");
        Preferences.PreferencesHolder.getInstance().prefs.edit().putBoolean("agreement", true)
                .putString("terms_service_url", gameInfo.getString("terms_of_service"))
                .putString("privacy_policy_url", gameInfo.getString("privacy_policy")).commit();
        MainActivity activity = SdkTestSupport.startMain().get();
        // Waits on the SDK state rather than on a Unity message, since SetUnityInit is never
        // called here.
        TestEnv.await(() -> PangSdk.getInstance().state == PangSdk.stateCompleted);
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T> T view(Activity activity, String tag) {
        // Returns null when no view has the tag, which the absence checks rely on. The cast is
        // unchecked, so a wrong type only fails where the caller uses the result.
        return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static String text(Activity activity, String tag) {
        return NaverCafeTest.<TextView>view(activity, tag).getText().toString();
    }

    /** Clicks the view and runs what it posts. */
    public static void click(Activity activity, String tag) {
        NaverCafeTest.<android.view.View>view(activity, tag).performClick();
        // Idling the main looper runs whatever the click posted, so the screen has already changed
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the option dialog on show. */
    public static void choose(int index) {
        // Acts on the most recently shown alert dialog, so it must follow the click that opened
        // that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> results(Activity activity) {
        Adapter adapter = NaverCafeTest.<ListView>view(activity, "results").getAdapter();
        List<String> rows = new ArrayList<>();
        // Each row is the adapter item's toString, in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /** Base of the search screen tests: each starts initialized with the home's search button of this tag clicked. */
    public abstract static class SearchScreen {
        private final String searchButton;
        protected MainActivity activity;

        protected SearchScreen(String searchButton) {
            this.searchButton = searchButton;
        }

        /**
         * JUnit runs this before each subclass test. It resets state itself because the outer
         * class's setUp does not apply to these subclasses.
         */
        @Before
        public void openSearchScreen() throws Exception {
            SdkTestSupport.reset();
            activity = initialized();
            activity.showNaverCafe();
            click(searchButton);
        }

        @After
        public void tearDown() {
            SdkTestSupport.forgetInit();
        }

        protected void click(String tag) {
            NaverCafeTest.click(activity, tag);
        }

        protected EditText field() {
            return view(activity, "search_text");
        }
    }

    @Test
    public void showStartsCafeHomeClosingStartsWidgetHideStopsBoth() throws Exception {
        MainActivity activity = initialized();
        activity.showNaverCafe();
        // Both ids and the channel in this title come from the server's naver settings.
        assertEquals("Naver Cafe #28000001 / Lounge #101 (channel en)", text(activity, HomeScreen.TITLE));
        click(activity, HomeScreen.CLOSE);
        // Closing the home screen removes it and leaves the widget in its place; hide later
        // removes both.
        assertNull(view(activity, HomeScreen.TAG));
        assertNotNull(view(activity, Glink.WIDGET_TAG));

        activity.showNaverCafe();
        assertNotNull(view(activity, HomeScreen.TAG));
        activity.hideNaverCafe();
        assertNull(view(activity, HomeScreen.TAG));
        assertNull(view(activity, Glink.WIDGET_TAG));
    }

    /** The global community's channel is the SDK language's code, else "default", and follows setLanguage. */
    @Test
    public void globalCommunityChannelFollowsTheLanguage() throws Exception {
        // cafe_id is zeroed before init, leaving the lounge as the community whose channel is
        // checked.
        naver.put("cafe_id", 0);
        MainActivity activity = initialized();
        activity.showNaverCafe();
        assertEquals("zh_TW", PangSdk.getInstance().getLanguage());
        assertTrue(text(activity, HomeScreen.TITLE).endsWith("Lounge #101 (channel en)"));
        // Index 1 sets ko, and the shown channel updates without reopening the cafe.
        activity.setLanguage("1");
        assertTrue(text(activity, HomeScreen.TITLE).endsWith("Lounge #101 (channel ko)"));
    }

    @Test
    public void nothingStartsBeforeInitOrWithoutCommunitySettings() throws Exception {
        MainActivity activity = initialized();
        // Init is forgotten after a successful one, so showNaverCafe must check the current init
        // state on every call.
        SdkTestSupport.forgetInit();
        activity.showNaverCafe();
        assertNull(view(activity, HomeScreen.TAG));

        // The cafe flags last for the process: start from a fresh process's.
        Field field = PangSdk.class.getDeclaredField("initializer");
        // initializer is private, hence reflection. Clearing both flags leaves the settings edited
        // below as the only thing that decides whether the cafe starts.
        field.setAccessible(true);
        SdkInitializer initializer = (SdkInitializer) field.get(PangSdk.getInstance());
        initializer.naverCafeEnabled = initializer.globalCafeEnabled = false;
        // No cafe id and no global section means neither community is configured.
        naver.put("cafe_id", 0).remove("global");
        activity = initialized();
        activity.showNaverCafe();
        assertNull(view(activity, HomeScreen.TAG));
    }
}
