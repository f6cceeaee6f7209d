// Stand-in for the Naver login SDK's OAuthLogin: Naver accounts and the Naver login screen are not
// rebuilt here; no call leaves this machine.
//
// Device hooks (the start or a test plays the device), read when the login screen starts:
//  - deviceAccount: the profile of the Naver account the login screen signs in with, e.g.
//    {"id":"n-1","email":"a@naver.com"}. The screen then keeps an access token for it and the
//    handler hears run(true); requestApi(.., "/v1/nid/me") answers with this profile.
//  - With no deviceAccount the screen ends with deviceError (CLIENT_USER_CANCEL, a cancel, unless
//    set otherwise) and deviceErrorDesc, and the handler hears run(false).
// The kept token stays until logout or logoutAndDeleteToken.
package com.nhn.android.naverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * This stub keeps one login per process. startOauthLoginActivity shows no screen and makes no
 * network call: it reads deviceAccount and keeps a random UUID as the access token. The Naver SDK
 * instead opens its login activity and gets its tokens from Naver's servers.
 */
public class OAuthLogin {
    public static volatile JSONObject deviceAccount;
    public static volatile OAuthErrorCode deviceError = OAuthErrorCode.CLIENT_USER_CANCEL;
    public static volatile String deviceErrorDesc = "user cancel";

    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String accessToken;
    private JSONObject tokenAccount;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc;

    public static OAuthLogin getInstance() {
        return instance;
    }

    /**
     * Only the client id is kept. The secret and name are ignored here, while the Naver SDK uses
     * them in its token requests.
     */
    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public synchronized OAuthLoginState getState(Context context) {
        if (clientId == null) return OAuthLoginState.NEED_INIT;
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public void startOauthLoginActivity(Context context, final OAuthLoginHandler handler) {
        final boolean success;
        synchronized (this) {
            JSONObject account = deviceAccount;
            success = account != null;
            if (success) {
                accessToken = UUID.randomUUID().toString();
                tokenAccount = account;
                lastErrorCode = OAuthErrorCode.NONE;
                lastErrorDesc = null;
            } else {
                lastErrorCode = deviceError;
                lastErrorDesc = deviceErrorDesc;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    /** Answers the profile API (/v1/nid/me) for the account of the given token. */
    public synchronized String requestApi(Context context, String token, String url) {
        // Answers from memory, and only for a URL ending in the profile path. The Naver SDK sends
        // the request to the given URL with the token.
        try {
            JSONObject answer = new JSONObject();
            if (token == null || !token.equals(accessToken) || !url.endsWith("/v1/nid/me")) {
                return answer.put("resultcode", "024").put("message", "Authentication failed").toString();
            }
            return answer.put("resultcode", "00").put("message", "success").put("response", tokenAccount).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        tokenAccount = null;
    }

    public void logoutAndDeleteToken(Context context) {
        // Only drops the token locally, the same as logout. The Naver SDK also asks Naver's server
        // to delete the token.
        logout(context);
    }
}
