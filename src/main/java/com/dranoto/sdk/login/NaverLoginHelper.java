/*
 * Connects the OAuthLogin library to the SDK's LoginHandler flow. initOAuth reads client
 * credentials from the session's game information and must succeed before oauthLogin or
 * loginHandler are used. attach then either fetches the profile at once, when a token is already
 * stored, or starts the library's login activity through onFragmentAttached. A successful login,
 * from either path, runs NaverProfileTask off the main thread; it calls the profile API with the
 * access token and reports back through loginWithCredentials or notifyError. Logout clears the
 * library's session first and then the LoginManager state.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

final class NaverLoginHelper extends LoginHandler {
    /**
     * Stays null until initOAuth succeeds. It is package-private so that NaverLoginCallback can
     * read the last error code and description from it.
     */
    OAuthLogin              oauthLogin;
    private OAuthLoginHandler loginHandler;

    NaverLoginHelper(LoginCallback callback) {
        super(LoginManager.NAVER, LoginManager.NAVER_NAME, callback);
    }

    /**
     * Reads gameInfo.naver from the shared session holder, so gameInfo must already be loaded.
     * Returns true only when the auth object and all three of its strings are non-null. Otherwise
     * it sends notifyError(100, "init fail.") and returns false, and callers simply stop.
     */
    private boolean initOAuth(Activity activity) {
        GetGameInformation.Data.NaverAuthValueObject auth =
                ApiBase.SessionState.SessionHolder.getInstance().gameInfo.naver;

        if(auth != null
                && auth.client_id != null
                && auth.client_secret != null
                && auth.client_name != null){
            String clientId     = auth.client_id;
            String clientSecret = auth.client_secret;
            String clientName   = auth.client_name;

            oauthLogin = OAuthLogin.getInstance();
            oauthLogin.init(
                    activity,
                    clientId,
                    clientSecret,
                    clientName
            );
            // A new callback is made on each successful init and is bound to this activity. On the
            // attach → onFragmentAttached path, init runs twice and the second handler replaces
            // the first.
            this.loginHandler = new NaverLoginCallback(this, activity);
            return true;
        }

        notifyError(100, "init fail.");
        return false;
    }

    //-----------------------------------------------------------------------------------
    @Override final void attach(SdkFragment fragment) {
        if (!initOAuth(fragment.getActivity())) {
            // The error from initOAuth has already been sent at this point, and notifyClear still
            // follows it.
            notifyClear();
            return;
        }
        OAuthLoginState state = OAuthLogin.getInstance().getState(fragment.getActivity());
        // OK means a stored token is kept, so the profile request runs without notifyClear and
        // without the login screen.
        if (OAuthLoginState.OK.equals(state)) {
            // 로그인 상태 유지중
            new NaverProfileTask().execute(this);
        } else {
            notifyClear();
            // onFragmentAttached repeats initOAuth before it opens the login activity, so a
            // failure there sends its own error after notifyClear.
            onFragmentAttached(fragment);
        }
    }

    /**
     * If init fails, the error has already been reported and no login activity is started.
     */
    @Override final void onFragmentAttached(SdkFragment fragment) {
        if (!initOAuth(fragment.getActivity())) {
            return;
        }
        oauthLogin.startOauthLoginActivity(fragment.getActivity(), loginHandler);
    }

    @Override final void logout(Activity activity) {
        Logger.logDebugAlways("NaverLoginHelper", "do logout");
        // The platform session is ended before the SDK's own login state is cleared.
        logoutPlatform(activity);
        LoginManager.getInstance().clearLoginState();
    }

    @Override final void logoutPlatform(Activity activity) {
        // Logs out against the application context; the activity argument is not used.
        OAuthLogin.getInstance().logout(PangApplication.getApplication());
    }

    /**
     * Always returns false, because the login result arrives through NaverLoginCallback.run rather
     * than through an activity result.
     */
    @Override final boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }

    //-----------------------------------------------------------------------------------

    static final class NaverProfileTask extends AsyncTask<NaverLoginHelper, Boolean, String> {
        /**
         * Written in doInBackground and read in onPostExecute. success is true only when both
         * userId and email are non-empty.
         */
        private boolean              success;
        private String               userId;
        private String               email;
        private NaverLoginHelper     helper;

        /**
         * Returns the raw body of the profile response. null means the API call returned nothing,
         * and onPostExecute maps that to error 100.
         */
        @Override protected final String doInBackground(NaverLoginHelper... params) {
            helper = params[0];

            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            // The access token and the API call both use the activity that LoginManager currently
            // tracks, not the one given to initOAuth.
            Activity activity = LoginManager.getInstance().currentActivity();
            String accessToken = oauthLogin.getAccessToken(activity);
            Logger.logDebug("NaverLoginHelper", "doInBackground");
            String content
                    = OAuthLogin.getInstance().requestApi(activity, accessToken, "https://openapi.naver.com/v1/nid/me");
            if (content == null) {
                return null;
            }

            try {
                JSONObject contentObj = new JSONObject(content);
                String     result     = contentObj.getString("message");

                // Any message other than "success" deletes the stored token, so a later attach
                // will not reuse it, and the body is returned with success still false.
                if (!"success".equals(result)) {
                    OAuthLogin.getInstance().logoutAndDeleteToken(activity);
                    return content;
                }

                JSONObject response = contentObj.getJSONObject("response");
                userId = response.getString("id");
                // getString throws when id or email is missing. The catch then deletes the token
                // and returns the body, which ends in notifyError(120, body).
                email  = response.getString("email");
            } catch (JSONException e) {
                OAuthLogin.getInstance().logoutAndDeleteToken(activity);
                e.printStackTrace();
                return content;
            }

            // Example: id "123" with email "" gives success false, so onPostExecute reports error
            // 120 even though the message was "success".
            success = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(email);

            return content;
        }

        /**
         * Runs on the main thread. There are three outcomes: no body gives error 100, a valid
         * profile logs in with the id and email, and any other body is passed as the message of
         * error 120.
         */
        @Override protected final void onPostExecute(String content) {
            Logger.logDebug("NaverLoginHelper", "onPostExecute: " + content);
            if (content == null) {
                helper.notifyError(100, "content is null");
            } else if (success) {
                helper.loginWithCredentials(userId, email);
            } else {
                helper.notifyError(120, content);
            }
        }
    }

    /**
     * Receives the result of the library's login activity. It holds the helper strongly and the
     * activity only weakly.
     */
    static final class NaverLoginCallback extends OAuthLoginHandler {
        private NaverLoginHelper helper;
        private WeakReference<Activity> activityRef;

        private NaverLoginCallback(NaverLoginHelper helper, Activity activity) {
            this.helper = helper;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override public final void run(boolean success) {
            final Activity activity = activityRef.get();
            // If the activity has already been collected, the result is dropped and no cancel,
            // error or login is reported.
            if (activity == null) {
                return;
            }

            if (success) {
                new NaverProfileTask().execute(helper);
            } else {
                OAuthErrorCode errorCode = helper.oauthLogin.getLastErrorCode(activity);
                // A user cancel is reported as a cancel. Any other failure becomes error 100 with
                // the text "code / description", taken from the library's last error.
                if (errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
                    helper.notifyCancel();
                } else {
                    String errorCodeString = errorCode.getCode();
                    String errorDescString = helper.oauthLogin.getLastErrorDesc(activity);
                    helper.notifyError(100, errorCodeString + " / " + errorDescString);
                }
            }
        }
    }
}
