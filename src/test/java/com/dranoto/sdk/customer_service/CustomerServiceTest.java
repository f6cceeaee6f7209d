/*
 * Drives MainActivity's customer service menu and CsManager's page lookup against the shared
 * SdkServer. The tests check which CsWebActivity URL each entry opens, how the page's JavaScript
 * dialogs and bridge behave, and the logout and withdraw confirmations. Each test resets SDK
 * state, starts MainActivity and waits until the session has game info. Tests that need an account
 * then log in with a Google account and wait for a user token. URLs are checked by prefix against
 * the server's webview path and by decoding their appdata query value.
 */
package com.dranoto.sdk.customer_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The customer service center of MainActivity and its pages, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    /**
     * The session singleton that the SDK reads and changes. Tests wait on its gameInfo and
     * userToken, and one test clears gameInfo.pgmp directly.
     */
    private final ApiBase.SessionState session = ApiBase.SessionState.SessionHolder.getInstance();
    private SdkServer server;
    private MainActivity activity;
    private String web;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        server = SdkServer.shared();
        // The common prefix of every page URL; the tests append paths such as
        // bbs_tw/notice/list.jsp to it.
        web = server.address() + "/pages/pgmp/pgp/pgmp_new/webview/";
    }

    private void start() {
        activity = SdkTestSupport.startMain().get();
        // Menu and page actions depend on the game info fetched at start, so the test blocks until
        // it is set.
        TestEnv.await(() -> session.gameInfo != null);
    }

    private void login() {
        // Login type 1 together with a signed-in GoogleSignInAccount lets activity.login finish
        // without UI. The wait ends once the server has issued a user token.
        Preferences.PreferencesHolder.getInstance().saveLoginType(1);
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("c-1", "c-1@example.com", "c-1");
        activity.login();
        TestEnv.await(() -> session.userToken != null);
    }

    /** The CsWebActivity intent started last; fails when none was. */
    private Intent opened() {
        // Each call consumes one launch from the queue. If nothing was started, the result is null
        // and the next line throws, failing the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String url(Intent intent) {
        return intent.getStringExtra("extra_url");
    }

    /** The app data as the page reads it: one query value, Base64 of the JSON. */
    private static JSONObject appData(String url) throws Exception {
        // Base64.DEFAULT output can contain line breaks, and this check requires the URL to carry
        // the encoded value on one line.
        assertFalse(url, url.contains("\n"));
        return new JSONObject(new String(Base64.decode(Uri.parse(url).getQueryParameter("appdata"), Base64.DEFAULT)));
    }

    private MessageDialogFragment dialog() {
        return SdkTestSupport.awaitTop(activity, MessageDialogFragment.class);
    }

    /** The menu opens the zh_TW pages with the app data; the page's bridge closes it; logout asks first. */
    @Test
    public void menuPagesAndLogout() throws Exception {
        start();
        login();
        activity.CustomerService();
        CsMenuFragment menu = SdkTestSupport.awaitTop(activity, CsMenuFragment.class);
        // The default server settings leave the cafe button visible; pageChoiceAndRefusals sets
        // cafe_id to 0 to hide it.
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.btnNaverCafe).getVisibility());

        SdkTestSupport.click(menu, R.id.btnNotices);
        String notice = url(opened());
        assertTrue(notice, notice.startsWith(web + "bbs_tw/notice/list.jsp?appdata="));
        assertTrue(notice.endsWith("&lang=zh_TW"));
        // The notice page's app data carries only the game code even while logged in; the QnA page
        // below adds the account id.
        assertEquals("{\"game_code\":\"forceage\"}", appData(notice).toString());
        SdkTestSupport.click(menu, R.id.btnTerms);
        assertTrue(url(opened()).startsWith(web + "bbs_tw/operation_rule.jsp?"));
        SdkTestSupport.click(menu, R.id.btnQna);
        Intent qna = opened();
        assertTrue(url(qna).startsWith(web + "mypage/myqna_tw/list.jsp?"));
        assertEquals(session.accountId, appData(url(qna)).getString("psky_accountid"));

        // The QnA intent is actually started here so that its WebView, chrome client and
        // JavaScript interface can be exercised.
        CsWebActivity page = Robolectric.buildActivity(CsWebActivity.class, qna).setup().get();
        WebView view = (WebView) shadowOf(page).getContentView();
        assertEquals(url(qna), shadowOf(view).getLastLoadedUrl());
        // the page's confirm() and alert() wait for the player's answer
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The expected answers end up holding a single true, from the alert's positive button. The
        // cancelled confirm is checked through its shadow instead.
        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        chrome.onJsConfirm(view, url(qna), "Send?", confirm);
        SdkTestSupport.click(SdkTestSupport.awaitTop(page, MessageDialogFragment.class), R.id.buttonNegative);
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome.onJsAlert(view, url(qna), "Sent", new JsResult(result -> answers.add(result.getResult())));
        SdkTestSupport.click(SdkTestSupport.awaitTop(page, MessageDialogFragment.class), R.id.buttonPositive);
        assertEquals(List.of(true), answers);
        ((CsWebActivity.JsBridge) shadowOf(view).getJavascriptInterface("pgmpsdk_bridge")).webViewClose("");
        assertTrue(page.isFinishing());

        SdkTestSupport.click(menu, R.id.btnLogout);
        // Declining the logout question keeps the token. Accepting it clears the token and reports
        // LogOutResult(0) to Unity.
        SdkTestSupport.click(dialog(), R.id.buttonNegative);
        assertNotNull(session.userToken);
        SdkTestSupport.click(menu, R.id.btnLogout);
        SdkTestSupport.click(dialog(), R.id.buttonPositive);
        TestEnv.await(() -> SdkTestSupport.unity("__SingletonGlobal__.LogOutResult(0)"));
        assertNull(session.userToken);
    }

    /** Withdraw from the menu asks, then withdraws and logs out. */
    @Test
    public void withdrawFromMenu() {
        start();
        login();
        activity.CustomerService();
        CsMenuFragment menu = SdkTestSupport.awaitTop(activity, CsMenuFragment.class);
        SdkTestSupport.click(menu, R.id.btnWithdraw);
        SdkTestSupport.click(dialog(), R.id.buttonPositive);
        TestEnv.await(() -> SdkTestSupport.unity("__SingletonGlobal__.LogOutResult(0)"));
        // Exactly one withdraw request reaches the server, and the menu is no longer on top
        // afterwards.
        assertEquals(1, server.requests("/withdraw").size());
        assertFalse(SdkTestSupport.top(activity) instanceof CsMenuFragment);
    }

    /** Pages by name follow the language; unknown names, no login, or no pgmp open nothing; no cafe hides its button. */
    @Test
    public void pageChoiceAndRefusals() throws Exception {
        // Setting cafe_id to 0 in the server's game info hides the cafe button. The change must
        // come before start so that the fetched game info carries it.
        server.settings().getJSONObject("game_info").getJSONObject("naver").put("cafe_id", 0);
        start();
        // Without a login, the menu never appears.
        activity.CustomerService();
        TestEnv.settle();
        assertFalse(SdkTestSupport.top(activity) instanceof CsMenuFragment);

        // Language "0" selects the plain bbs pages and lang=en, unlike the zh_TW pages of the
        // first test. "RULE" in upper case still opens the rule page.
        activity.setLanguage("0");
        CsManager cs = CsManager.getInstance();
        cs.showCustomerServicePage(activity, "RULE");
        String rule = url(opened());
        assertTrue(rule.startsWith(web + "bbs/operation_rule.jsp?") && rule.endsWith("&lang=en"));
        // guide is not a known page and qna needs a login, so neither starts an activity; a
        // message dialog is left on top for the test to dismiss.
        cs.showCustomerServicePage(activity, "guide");
        cs.showCustomerServicePage(activity, "qna");
        TestEnv.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        SdkTestSupport.click(dialog(), R.id.buttonPositive);

        login();
        cs.showCustomerServicePage(activity, "qna");
        assertTrue(url(opened()).startsWith(web + "mypage/myqna/list.jsp?"));
        activity.CustomerService();
        CsMenuFragment menu = SdkTestSupport.awaitTop(activity, CsMenuFragment.class);
        assertEquals(View.GONE, menu.getView().findViewById(R.id.btnNaverCafe).getVisibility());

        // With pgmp cleared, even a known page opens nothing and shows a dialog, which dialog()
        // waits for.
        session.gameInfo.pgmp = null;
        cs.showCustomerServicePage(activity, "notice");
        TestEnv.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog();
    }
}
