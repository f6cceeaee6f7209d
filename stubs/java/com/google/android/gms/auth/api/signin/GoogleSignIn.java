// Stand-in for Google Play services' GoogleSignIn: Google accounts are not rebuilt here.
//
// Device hooks (the start or a test plays the device):
//  - The sign-in screen is the activity started with GoogleSignInClient.getSignInIntent(). Answer it
//    as Android would, e.g. with Robolectric:
//      Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
//      shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, GoogleSignIn.signInResult(account));
//    signInResult(account) is the data the screen hands back when the player picks that account;
//    signInResult(statusCode) the data of a failed sign-in (GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
//    SIGN_IN_FAILED ...); RESULT_CANCELED with no data is the back button.
//  - signedInAccount: the account signed in to this app, which silentSignIn hands back. A sign-in
//    from the screen sets it and signOut clears it; a test may set or clear it directly.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {}

    /**
     * Context and options are ignored, so requestEmail does not change what the account carries,
     * unlike Play services.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The data the sign-in screen hands back when the player picks this account. */
    public static Intent signInResult(GoogleSignInAccount account) {
        return new Intent().putExtra("id", account.getId()).putExtra("email", account.getEmail())
                .putExtra("displayName", account.getDisplayName());
    }

    /** The data the sign-in screen hands back when the sign-in fails with this status. */
    public static Intent signInResult(int statusCode) {
        return new Intent().putExtra("status", statusCode);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(GoogleSignInStatusCodes.INTERNAL_ERROR, "no sign-in result"));
        }
        int status = data.getIntExtra("status", 0);
        if (status != 0 || data.getStringExtra("id") == null) {
            int code = status != 0 ? status : GoogleSignInStatusCodes.SIGN_IN_FAILED;
            return Task.forException(new ApiException(code, "sign in failed"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("email"), data.getStringExtra("displayName"));
        signedInAccount = account;
        return Task.forResult(account);
    }
}
