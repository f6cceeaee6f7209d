// Stand-in for the Facebook SDK's LoginManager: the Facebook login screen is not rebuilt here.
//
// Device hooks (the start or a test plays the device):
//  - logInWithReadPermissions starts the login screen for an activity result (request code
//    REQUEST_CODE). Answer it as Android would, e.g. with Robolectric:
//      Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
//      shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, LoginManager.loginResult(userId, email));
//    loginResult(userId, email) is the data the screen hands back when that account logs in (its
//    token's profile then answers Graph's /me); an "error" extra (the message) marks a failed login;
//    RESULT_CANCELED with no data is a cancel.
//  - The current token (AccessToken.getCurrentAccessToken) stays until logOut.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** The data the login screen hands back when this account logs in. */
    public static Intent loginResult(String userId, String email) {
        return new Intent().putExtra("user_id", userId).putExtra("email", email);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("user_id") == null) {
                    callback.onCancel();
                } else {
                    JSONObject profile = new JSONObject();
                    try {
                        profile.put("email", data.getStringExtra("email"));
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
                    AccessToken token = new AccessToken(data.getStringExtra("user_id"),
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS), profile);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
                return true;
            }
        });
    }

    /**
     * Permissions are passed on unchecked, unlike the SDK, which throws a FacebookException when a
     * publish permission is among them.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(fragment.getActivity(), "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the token is cleared, where the SDK also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
