// Stand-in for Google Play services' GoogleSignInClient: silent sign-in with the account already
// signed in to this app, the sign-in screen's intent, and sign-out. See GoogleSignIn for the device.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedInAccount;
        if (account == null) {
            return Task.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "sign in required"));
        }
        return Task.forResult(account);
    }

    /** The sign-in screen: answered by an activity result whose data GoogleSignIn.signInResult builds. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInAccount = null;
        return Task.forResult(null);
    }
}
