/*
 * Builds the customer-service page URLs once from the session's base URL and opens them in
 * CsWebActivity, or shows CsMenuFragment as a menu. startCustomerServiceActivity only proceeds
 * when game info exists and the user is logged in, and it stores the activity weakly so the menu
 * can reach it later. showCustomerServicePage and the menu buttons both pass into openPage.
 * openPage checks the base URL, the session's pgmp data and, for Q&A, the account id. It then
 * encodes that data into the query string.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.dialog.GameDialogs;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.LogFlags;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class CsManagerImpl extends CsManager {

    /**
     * Written by startCustomerServiceActivity and read by CsMenuFragment's cafe button; volatile
     * so a write on one thread is seen by readers on another, and weak so the activity can still
     * be garbage-collected.
     */
    volatile WeakReference<Activity> activityRef;

    /**
     * Read once when the class is initialized. All page URLs below are built from this value and
     * are not rebuilt later. Without game info at that time it stays null, and openPage refuses.
     */
    private static String baseUrl = ApiBase.SessionState.SessionHolder.getInstance().gameInfo == null
            ? null : ApiBase.SessionState.SessionHolder.getInstance().gameInfo.pgmp_baseurl;

    private static final String webBaseUrl;

    static final String noticeUrl;
    static final String qnaUrl;
    static final String guideUrl;
    static final String rulesUrl;

    static final String noticeUrlTw;
    static final String qnaUrlTw;
    static final String guideUrlTw;
    static final String rulesUrlTw;

    static {
        // Guarantees exactly one slash before the path, e.g. base "x" becomes "x/" while "x/"
        // stays as is; a null or empty base is left alone.
        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // With a null base the concatenation still yields strings beginning with "null", but
        // openPage rejects every page before using them because it re-checks baseUrl.
        webBaseUrl = baseUrl + "pgp/pgmp_new/webview/";

        noticeUrl = webBaseUrl + "bbs/notice/list.jsp";
        qnaUrl = webBaseUrl + "mypage/myqna/list.jsp";
        guideUrl = webBaseUrl + "bbs/guide/list.jsp";
        rulesUrl = webBaseUrl + "bbs/operation_rule.jsp";

        noticeUrlTw = webBaseUrl + "bbs_tw/notice/list.jsp";
        qnaUrlTw = webBaseUrl + "mypage/myqna_tw/list.jsp";
        guideUrlTw = webBaseUrl + "bbs_tw/guide/list.jsp";
        rulesUrlTw = webBaseUrl + "bbs_tw/operation_rule.jsp";
    }

    CsManagerImpl() {
        // Default constructor
    }

    @Override
    public void startCustomerServiceActivity(Activity activity) {
        // Both conditions are needed: the menu reads gameInfo directly, and logout or withdraw
        // only make sense for a logged-in user.
        boolean ignore = ApiBase.SessionState.SessionHolder.getInstance().gameInfo == null || !LoginManager.getInstance().isLogin();

        if (LogFlags.isLogEnabled(32)) {
            new SDKLog.Builder(32, "showCustomerServiceCenter")
                    .putBoolean("ignore", ignore)
                    .build()
                    .execute(null);
        }
        if (ignore) {
            Logger.logDebugAlways("CsManager", "GameInformation is null or not logged");
            return;
        }

        // Must be set before the fragment is shown, because the cafe button reads this reference;
        // without this call it stays null and that button does nothing.
        this.activityRef = new WeakReference<>(activity);
        FragmentHelper.instantiate(activity, CsMenuFragment.class).show(activity);
    }

    @Override
    public void showCustomerServicePage(Activity activity, String pageName) {
        // Matching below ignores case, so "QNA" works; any other name falls through every branch
        // and nothing opens.
        if (activity == null || TextUtils.isEmpty(pageName)) {
            return;
        }

        if (LanguageUtil.isCurrentLanguage(LanguageUtil.ZH_TW)) {
            if ("notice".equalsIgnoreCase(pageName)) {
                openPage(activity, noticeUrlTw, false);
            } else if ("rule".equalsIgnoreCase(pageName)) {
                openPage(activity, rulesUrlTw, false);
            } else if ("qna".equalsIgnoreCase(pageName)) {
                // Only the Q&A page passes true, so only it requires and sends the account id.
                openPage(activity, qnaUrlTw, true);
            }
        } else {
            if ("notice".equalsIgnoreCase(pageName)) {
                openPage(activity, noticeUrl, false);
            } else if ("rule".equalsIgnoreCase(pageName)) {
                openPage(activity, rulesUrl, false);
            } else if ("qna".equalsIgnoreCase(pageName)) {
                openPage(activity, qnaUrl, true);
            }
        }
    }

    @Override
    void openPage(Activity activity, String url, boolean showAccountId) {
        String errMsg = null;
        // Both checks run; if both fail, the second message replaces the first, and either one
        // shows the same error dialog.
        if (TextUtils.isEmpty(baseUrl)) {
            errMsg = "Empty pgmp url";
        }
        if (ApiBase.SessionState.SessionHolder.getInstance().gameInfo == null
                || ApiBase.SessionState.SessionHolder.getInstance().gameInfo.pgmp == null
                || (showAccountId && ApiBase.SessionState.SessionHolder.getInstance().accountId == null)) {
            Logger.logError("CsManager", "## pgmp null");
            errMsg = "GameInformation or pgmp or accountId is null";
        }

        if (errMsg != null) {
            Logger.logErrorAlways("CsManager", "Show cs page: " + errMsg);
            GameDialogs.showNetworkErrorDialog(activity, android.R.string.ok, null);
            return;
        }

        String appData = null;
        if (showAccountId) {
            try {
                // Copies the pgmp JSON and adds psky_accountid; if pgmp is not a JSON object the
                // exception leaves appData null, which the empty check below turns into the error
                // dialog.
                appData = new JSONObject(ApiBase.SessionState.SessionHolder.getInstance().gameInfo.pgmp)
                        .put("psky_accountid", ApiBase.SessionState.SessionHolder.getInstance().accountId).toString();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else {
            appData = ApiBase.SessionState.SessionHolder.getInstance().gameInfo.pgmp;
        }

        if (TextUtils.isEmpty(appData)) {
            Logger.logErrorAlways("CsManager", "Show cs page: app data error");
            GameDialogs.showNetworkErrorDialog(activity, android.R.string.ok, null);
            return;
        }

        // Builds "url?appdata=<Base64 of appData, on one line and URL-encoded>&lang=<SDK language>",
        // e.g. for the notice list with the SDK language appended.
        String urlWithAppData = String.format("%s?appdata=%s&lang=%s", url,
                Uri.encode(Base64.encodeToString(appData.getBytes(), Base64.NO_WRAP)), PangSdk.getInstance().getLanguage());
        // NO_WRAP keeps the Base64 on one line, and Uri.encode escapes its '+', '/' and '='
        // characters, e.g. appData "{}" gives "e30=" and then "e30%3D".
        Logger.logDebug("CsManager", urlWithAppData);

        activity.startActivity(CsWebActivity.createIntent(activity, urlWithAppData));
    }
}
