/*
 * Drives MainActivity's login, logout, withdraw and switch-login calls end to end on Robolectric.
 * Each case checks the request bodies SdkServer recorded, the fields of the shared session, the
 * values reported through unityArg, and the analytics events fired. Every test starts from a reset
 * SDK and a started MainActivity whose game info has arrived. The Google account, Facebook token,
 * Naver login and recorded Firebase events are cleared first, so no login carries over between
 * tests. The helpers play the user: pick asks for login and taps a picker button, answer returns
 * the platform screen's activity result, and dialog waits for the message dialog on top.
 */
package com.dranoto.sdk.login;

import static com.dranoto.sdk.SdkTestSupport.unityArg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The login jobs of MainActivity against the server stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The singleton session the login code writes to, so the tests read userToken, accountId and
     * gameInfo straight from it; because it outlives each test, setUp resets state before every
     * case.
     */
    private final ApiBase.SessionState session = ApiBase.SessionState.SessionHolder.getInstance();
    private SdkServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        server = SdkServer.shared();
        // Clears each platform's remembered sign-in, so a login kept by an earlier test cannot
        // make login() skip the picker.
        GoogleSignIn.signedInAccount = null;
        AccessToken.setCurrentAccessToken(null);
        OAuthLogin.getInstance().logout(null);
        FirebaseAnalytics.events.clear();
        // Waiting for session.gameInfo means MainActivity's startup request has been answered
        // before any test calls login().
        activity = SdkTestSupport.startMain().get();
        TestEnv.await(() -> session.gameInfo != null);
    }

    @After
    public void tearDown() {
        // Called after every test so the init state kept by SdkTestSupport does not carry into the
        // next case.
        SdkTestSupport.forgetInit();
    }

    /** Google from the picker, then the saved type signs in silently; First_Login once, then login. */
    @Test
    public void googleLoginThenSilentLogin() throws Exception {
        String token = loginWithGoogle("g-1");
        // The token reported to the game and the token kept in the session are the same value.
        assertEquals(session.userToken, token);
        JSONObject body = server.requests("/Login").get(0);
        assertEquals("google", body.getString("platform"));
        assertEquals("g-1", body.getString("platformID"));
        assertEquals("g-1@example.com", body.getString("email"));
        // On an account's first login, First_Login is tracked and login is not; the second half
        // reverses this after the events are cleared.
        assertTrue(tracked("First_Login"));
        assertFalse(tracked("login"));

        FirebaseAnalytics.events.clear();
        // No button is tapped here: the saved login type signs in again, and a null next-started
        // activity proves no Google sign-in screen was launched.
        activity.login();
        assertEquals(unityArg("LoginSuecessResult"), session.userToken);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Index 1 is the second /Login body, sent by the silent login with the same platform id.
        assertEquals("g-1", server.requests("/Login").get(1).getString("platformID"));
        assertTrue(tracked("login"));
        assertFalse(tracked("First_Login"));
    }

    /** Facebook from the picker (profile email from Graph), then the current token skips the screen. */
    @Test
    public void facebookLoginThenCurrentToken() throws Exception {
        loginWithFacebook("f-1");
        JSONObject body = server.requests("/Login").get(0);
        assertEquals("facebook", body.getString("platform"));
        assertEquals("f-1@example.com", body.getString("email"));

        // The current Facebook access token left by the first login is enough, so no sign-in
        // screen is started.
        activity.login();
        assertEquals(unityArg("LoginSuecessResult"), session.userToken);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("f-1", server.requests("/Login").get(1).getString("platformID"));
    }

    /** Naver when type 4 is asked, then the kept token logs in without the screen. */
    @Test
    public void naverLoginThenKeptToken() throws Exception {
        activity.login();
        // The picker opened by login() is closed first, so the NAVER request below opens a screen
        // of its own.
        closeLoginScreen();
        // The device account set before the tap supplies the id and email that the Naver login
        // sends.
        OAuthLogin.deviceAccount = new JSONObject().put("id", "n-1").put("email", "n-1@naver.com");
        LoginManager.getInstance().login(activity, LoginManager.NAVER);
        click(R.id.loginNaver);
        assertEquals(unityArg("LoginSuecessResult"), session.userToken);
        JSONObject body = server.requests("/Login").get(0);
        assertEquals("naver", body.getString("platform"));
        assertEquals("n-1@naver.com", body.getString("email"));

        // With the device account cleared, the second NAVER login can only succeed from the token
        // kept by the first.
        OAuthLogin.deviceAccount = null;
        LoginManager.getInstance().login(activity, LoginManager.NAVER);
        assertEquals(unityArg("LoginSuecessResult"), session.userToken);
        assertEquals("n-1", server.requests("/Login").get(1).getString("platformID"));
    }

    /** A cancel re-enables the picker; a platform error and a server refusal report their codes. */
    @Test
    public void cancelAndErrors() {
        pick(R.id.loginGoogle);
        View picker = loginScreen().getView().findViewById(R.id.loginSelect);
        // The picker is disabled while a platform screen is pending, so a second tap cannot start
        // another sign-in until a result arrives.
        assertFalse(picker.isEnabled());
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(picker.isEnabled());

        // The picker is still open after the cancel, so the button is tapped directly instead of
        // calling pick again.
        click(R.id.loginGoogle);
        // A SIGN_IN_FAILED status shows the generic login error and reports code 100.
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        MessageDialogFragment dialog = dialog();
        assertEquals(activity.getString(R.string.dialog_login_error_msg), SdkTestSupport.text(dialog, R.id.message));
        assertEquals("100", unityArg("LoginFaildResult"));
        SdkTestSupport.click(dialog, R.id.buttonPositive);

        // From here on /Login answers with code 1500 and that message; the dialog shows the
        // server's message, and the failure is read after the dialog is dismissed.
        server.refuse("/Login", 1500, "Under maintenance");
        pick(R.id.loginFaceBook);
        answer(Activity.RESULT_OK, com.facebook.login.LoginManager.loginResult("f-2", "f-2@example.com"));
        dialog = dialog();
        assertEquals("Under maintenance", SdkTestSupport.text(dialog, R.id.message));
        SdkTestSupport.click(dialog, R.id.buttonPositive);
        assertEquals("1500", unityArg("LoginFaildResult"));
        assertNull(session.userToken);
    }

    /** A blocked account shows the server's reason and reports 500. */
    @Test
    public void blockedAccount() {
        pick(R.id.loginGoogle);
        // SdkServer answers the id blocked-user as blocked: the title is the block string, the
        // message is the server's reason, and the code is 500.
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(new GoogleSignInAccount("blocked-user", "b@example.com", "B")));
        MessageDialogFragment dialog = dialog();
        assertEquals(activity.getString(R.string.account_block), SdkTestSupport.text(dialog, R.id.title));
        assertEquals("Use of an unauthorised program", SdkTestSupport.text(dialog, R.id.message));
        assertEquals("500", unityArg("LoginFaildResult"));
        assertNull(session.userToken);
    }

    /** withdraw() logs out, the next login finds the account withdrawn, and recover logs in. */
    @Test
    public void withdrawThenRecover() throws Exception {
        loginWithGoogle("g-2");
        // withdraw() reports LogOutResult 0, sends exactly one /withdraw request and clears the
        // token.
        activity.withdraw();
        assertEquals("0", unityArg("LogOutResult"));
        assertEquals(1, server.requests("/withdraw").size());
        assertNull(session.userToken);

        // The same account signing in again gets the withdrawn-account message; the positive
        // button sends one /Recover request and completes the login.
        pick(R.id.loginGoogle);
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(account("g-2")));
        MessageDialogFragment dialog = dialog();
        assertEquals(activity.getString(R.string.dialog_withdraw_login_msg), SdkTestSupport.text(dialog, R.id.message));
        SdkTestSupport.click(dialog, R.id.buttonPositive);
        assertEquals(unityArg("LoginSuecessResult"), session.userToken);
        assertEquals(1, server.requests("/Recover").size());
    }

    /** Past the return period only OK is offered, and it closes with 400. */
    @Test
    public void withdrawnPastReturnPeriod() throws Exception {
        // Set before the withdraw, a return period of 0 days places the account past its period on
        // the next login.
        server.settings().put("withdraw_returnable_days", 0);
        loginWithGoogle("g-3");
        activity.withdraw();
        // The logout report is read here but not checked.
        unityArg("LogOutResult");

        pick(R.id.loginGoogle);
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(account("g-3")));
        MessageDialogFragment dialog = dialog();
        assertEquals(activity.getString(R.string.dialog_login_return_user_over_days), SdkTestSupport.text(dialog, R.id.message));
        // The negative button closes the dialog with code 400, and no /Recover request is made.
        SdkTestSupport.click(dialog, R.id.buttonNegative);
        assertEquals("400", unityArg("LoginFaildResult"));
        assertTrue(server.requests("/Recover").isEmpty());
    }

    /** logout() and switchLogin() sign out of the platform and clear the session. */
    @Test
    public void logoutAndSwitchLogin() throws Exception {
        loginWithGoogle("g-4");
        // logout() signs Google out, clears the session token and resets the saved login type to
        // 0.
        activity.logout();
        assertEquals("0", unityArg("LogOutResult"));
        assertNull(GoogleSignIn.signedInAccount);
        assertNull(session.userToken);
        assertEquals(0, Preferences.PreferencesHolder.getInstance().getLoginType());

        loginWithFacebook("f-4");
        // switchLogin() does the same for Facebook, clearing the current access token.
        activity.switchLogin();
        assertEquals("0", unityArg("LogOutResult"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(session.userToken);
    }

    /** handleLoginResponse: a state other than normal/withdraw/blocked is error 300; states ignore case. */
    @Test
    public void loginResponseStates() {
        pick(R.id.loginGoogle);
        // pick opens the picker so the LoginFragment and its handler exist; the Google screen it
        // started is left unanswered.
        LoginHandler handler = loginScreen().loginHandler;
        // An unknown state such as suspended shows the generic error and reports 300.
        handler.handleLoginResponse("suspended", "t-1", "a-1", null, false);
        assertEquals(activity.getString(R.string.dialog_login_error_msg), SdkTestSupport.text(dialog(), R.id.message));
        assertEquals("300", unityArg("LoginFaildResult"));

        // NORMAL in capitals is still taken as normal, so the state compare ignores case, and the
        // token and account id are stored.
        handler.handleLoginResponse("NORMAL", "t-2", "a-2", null, false);
        assertEquals("t-2", unityArg("LoginSuecessResult"));
        assertEquals("a-2", session.accountId);
    }

    /** Only a transport failure (code 0) keeps the saved login; other codes clear it. */
    @Test
    public void networkFailureKeepsSavedLoginOtherErrorsClearIt() throws Exception {
        loginWithFacebook("f-5");
        String token = session.userToken;
        // A base URL on a port where nothing listens makes the request fail in transport, which is
        // reported as code 0.
        System.setProperty(SdkServer.PROPERTY, "http://127.0.0.1:9");
        try {
            activity.login();
            assertEquals("0", unityArg("LoginFaildResult"));
        } finally {
            // Calling shared() again here is what the test relies on to restore the server
            // address, since the login at the end must reach the server to get its 500.
            SdkServer.shared();
        }
        // After a transport failure, the saved type FACE_BOOK and the old token both survive.
        assertEquals(LoginManager.FACE_BOOK, Preferences.PreferencesHolder.getInstance().getLoginType());
        assertEquals(token, session.userToken);
        SdkTestSupport.click(dialog(), R.id.buttonPositive);

        // Adding f-5 to the server's blocked map makes the next silent login come back blocked
        // (500), which clears the saved type and the token.
        server.settings().getJSONObject("blocked").put("f-5", "Abuse");
        activity.login();
        assertEquals("500", unityArg("LoginFaildResult"));
        assertEquals(0, Preferences.PreferencesHolder.getInstance().getLoginType());
        assertNull(session.userToken);
    }

    // ---- helpers

    private static GoogleSignInAccount account(String id) {
        // Builds an account whose email is the id plus a fixed domain and whose display name is
        // the id.
        return new GoogleSignInAccount(id, id + "@example.com", id);
    }

    private String loginWithGoogle(String id) {
        pick(R.id.loginGoogle);
        answer(Activity.RESULT_OK, GoogleSignIn.signInResult(account(id)));
        return unityArg("LoginSuecessResult");
    }

    private String loginWithFacebook(String id) {
        pick(R.id.loginFaceBook);
        answer(Activity.RESULT_OK, com.facebook.login.LoginManager.loginResult(id, id + "@example.com"));
        return unityArg("LoginSuecessResult");
    }

    private LoginFragment loginScreen() {
        // The picker fragment is looked up by its class-name tag, and this returns null when the
        // picker is not shown.
        return (LoginFragment) activity.getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
    }

    /** Unity asks for login and the player taps a picker button. */
    private void pick(int button) {
        activity.login();
        click(button);
    }

    private void click(int button) {
        // The fragment, its view and the button are added asynchronously, so this waits until all
        // three exist before clicking.
        TestEnv.await(() -> loginScreen() != null && loginScreen().getView() != null
                && loginScreen().getView().findViewById(button) != null);
        loginScreen().getView().findViewById(button).performClick();
        // Idling the main looper runs the work posted by the click handler before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void closeLoginScreen() {
        TestEnv.await(() -> loginScreen() != null && loginScreen().getView() != null);
        // Dismisses the picker and waits until the fragment manager no longer finds it.
        loginScreen().dismissFragment();
        TestEnv.await(() -> loginScreen() == null);
    }

    /** The platform's sign-in screen answers the activity result. */
    private void answer(int resultCode, Intent data) {
        // Needs a sign-in screen started by an earlier pick or click; without one, screen is null
        // and reading its intent throws.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MessageDialogFragment dialog() {
        return SdkTestSupport.awaitTop(activity, MessageDialogFragment.class);
    }

    private static boolean tracked(String event) {
        // Matches on the event name held in each recorded pair's first field.
        return FirebaseAnalytics.events.stream().anyMatch(e -> event.equals(e.first));
    }
}
