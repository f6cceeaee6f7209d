/*
 * Runs Facebook login for the SDK. On first use it initializes the Facebook SDK with the app's
 * "facebook_app_id" string resource. It also registers one callback manager, whose success path
 * fetches the user's email through a Graph "me" request and passes the user id and email to
 * loginWithCredentials. attach skips the login screen when a current access token has not expired;
 * otherwise it starts an interactive read-permission login for "email" from the fragment, as
 * onFragmentAttached does. Activity results reach the registered callback through
 * handleActivityResult.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.AppUtils.ResourceUtils;
import com.dranoto.sdk.util.Logger;

import java.util.Arrays;

import org.json.JSONObject;

final class FacebookLoginHelper extends LoginHandler {
    private static final String TAG = "FacebookLoginHelper";

    private CallbackManager callbackManager;

    FacebookLoginHelper(LoginCallback callback) {
        super(LoginManager.FACE_BOOK, LoginManager.FACE_BOOK_NAME, callback);
    }

    /**
     * Returns false after reporting error 100 only when the Facebook SDK is not yet initialized
     * and the app id resource is empty. Because of the isInitialized guard, setApplicationId and
     * sdkInitialize run only while the SDK is uninitialized.
     */
    private boolean initFacebookSdk(Context context) {
        if (!FacebookSdk.isInitialized()) {
            String facebookAppId = ResourceUtils.getString(context, "facebook_app_id");
            if (TextUtils.isEmpty(facebookAppId)) {
                Logger.logError(TAG, "init: facebook_app_id is empty!");
                notifyError(100, "init: facebook_app_id is empty!");
                return false;
            }
            FacebookSdk.setApplicationId(facebookAppId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }

        // The callback is registered once per helper instance, because a new manager is created
        // only while the field is null; later calls reuse it.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public final void onSuccess(LoginResult loginResult) {
                            // A successful Facebook login does not finish the SDK login by itself.
                            // The profile request must still return the email before
                            // loginWithCredentials runs.
                            final AccessToken accessToken = loginResult.getAccessToken();
                            loadProfile(accessToken);
                        }

                        @Override
                        public final void onCancel() {
                            Logger.logDebug(TAG, "onCancel");
                            notifyCancel();
                        }

                        @Override
                        public final void onError(FacebookException exception) {
                            Logger.logDebug(TAG, "onError: " + exception.getMessage());
                            notifyError(100, exception.getMessage());
                        }
                    });
        }
        return true;
    }

    @Override
    final void attach(SdkFragment fragment) {
        if (!initFacebookSdk(fragment.getHostContext())) {
            notifyClear();
            return;
        }

        // logged becomes true only for a non-null token that has not expired. A null or expired
        // token leads to the interactive login.
        boolean logged = false;
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            logged = true;
        }

        if (!logged) {
            // The clear notification is sent before the login screen opens. An already-logged-in
            // user skips it and goes straight to the profile load.
            notifyClear();
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("email"));
        } else {
            Logger.logDebug(TAG, "login: already logged");
            loadProfile(accessToken);
        }
    }

    @Override
    final void onFragmentAttached(SdkFragment fragment) {
        final Context hostContext = fragment.getHostContext();
        if(!initFacebookSdk(hostContext)){
            return;
        }
        // Failures while starting the login are only logged here, so the callback gets no error or
        // cancel from this path.
        try {
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("email"));
        } catch (Exception e) {
            Logger.logDebug(TAG, "facebook start login problem");
            e.printStackTrace();
        }
    }

    /**
     * 페이스북 로그아웃 처리
     */
    @Override
    final void logout(Activity activity) {
        Logger.logDebug(TAG, "do logout");
        // Unlike logoutPlatform, this also clears the SDK's stored login state.
        com.facebook.login.LoginManager.getInstance().logOut();

        // Unlike logoutPlatform, this also clears the SDK's stored login state.
        LoginManager.getInstance().clearLoginState();
    }

    /**
     * 페이스북 계정 로그아웃
     */
    @Override
    final void logoutPlatform(Activity activity) {
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    /**
     * Asks the Graph API only for the "email" field and runs the request asynchronously.
     * onCompleted later reports the result through the helper's callbacks.
     */
    final void loadProfile(final AccessToken accessToken) {
        Logger.logDebug(TAG, "loadProfile");
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public final void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() == null) {
                    // optString returns an empty string when the email field is absent, for
                    // example if the user declined the email permission. Login then proceeds with
                    // an empty email.
                    loginWithCredentials(accessToken.getUserId(), object.optString("email"));
                } else {
                    notifyError(100, response.getError().getErrorMessage());
                }
            }
        });
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    final boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Returns true only when the Facebook callback manager recognized and consumed the result.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
