/*
 * Runs Google sign-in with the email scope. attach first tries a silent sign-in. An account
 * available right away, or once the task completes, logs in directly. Otherwise the interactive
 * sign-in intent is started from the fragment with request code RC_SIGN_IN. handleActivityResult
 * reads the returned intent and maps it to cancel, to success via loginWithCredentials(id, email),
 * or to error 100. The sign-in client is built lazily and shared by all paths. Both logout methods
 * sign out and then clear the stored login state when sign-out completes.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.Logger;

final class GoogleLoginHelper extends LoginHandler {
    private static final String TAG = "GoogleLoginHelper";
    /**
     * handleActivityResult matches this request code. Results with any other code return false, so
     * other handlers can take them.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient signInClient;

    GoogleLoginHelper(LoginCallback callback) {
        super(LoginManager.GOOGLE, LoginManager.GOOGLE_NAME, callback);
    }

    /**
     * The client is built only once, with the context passed on the first call. Later calls reuse
     * it, even when they pass a different context or activity.
     */
    private void initSignInClient(Context context) {
        if (signInClient == null) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            signInClient = GoogleSignIn.getClient(context, signInOptions);
        }
    }

    @Override
    final void attach(final SdkFragment fragment) {
        initSignInClient(fragment.getHostContext());
        final Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        // The silent sign-in task may already be complete when cached credentials are valid. In
        // that case the account is read synchronously and no listener is attached.
        if (task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();
            if (account != null) {
                loginWithCredentials(account.getId(), account.getEmail());
            } else {
                // A successful task without an account goes straight to the interactive screen,
                // with no clear notification.
                onFragmentAttached(fragment);
            }
        } else {
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public final void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            loginWithCredentials(account.getId(), account.getEmail());
                            return;

                        }
                    } catch (Throwable t) {
                        // A failed silent sign-in reports clear, then falls through to the
                        // interactive screen. A null account without an exception skips
                        // notifyClear.
                        notifyClear();
                    }
                    // Reached when getResult throws, after notifyClear, or when it returns a null
                    // account without throwing. Both cases open the interactive sign-in.
                    onFragmentAttached(fragment);
                }
            });
        }
    }

    @Override
    final void onFragmentAttached(SdkFragment fragment) {
        initSignInClient(fragment.getHostContext());
        Intent signInIntent = signInClient.getSignInIntent();
        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    final void logout(Activity activity) {
        Logger.logDebug(TAG, "do logout");
        // Google logout does the same as platform logout: both sign out and then clear the stored
        // login state.
        logoutPlatform(activity);
    }

    /**
     * 구글 계정 로그아웃 후 로그인 정보 삭제
     */
    @Override
    final void logoutPlatform(Activity activity) {
        initSignInClient(activity);
        // The listener is registered with the activity. Clearing the login state waits until
        // sign-out completes, not until this call returns.
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public final void onComplete(@NonNull Task<Void> task) {
                Logger.logDebug(TAG, "onComplete: logout");
                LoginManager.getInstance().clearLoginState();
            }
        });
    }

    @Override
    public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RC_SIGN_IN) { // sign in call back
            // A canceled result with no data counts as a back press. A canceled result that
            // carries data is parsed below, where a SIGN_IN_CANCELLED status also maps to
            // notifyCancel.
            if (resultCode == Activity.RESULT_CANCELED && data == null) {
                // back button pressed
                notifyCancel();
                return true;
            }
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null account would throw here. The generic catch branch then reports it as
                // error 100 with the exception's text.
                Logger.logDebug(TAG, "onActivityResult: " + account.getDisplayName() + " / " + account.getEmail() + " / " + account.getId());
                loginWithCredentials(account.getId(), account.getEmail());
            } catch (Exception e) {
                String errorMsg;
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    if (apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        Logger.logDebug(TAG, "google login user cancel");
                        notifyCancel();
                        return true;
                    }
                    errorMsg = apiException.getLocalizedMessage();
                } else {
                    errorMsg = e.toString();
                }
                Logger.logWarnAlways(TAG, errorMsg);
                Logger.logWarn(TAG, errorMsg);
                // Every failure other than a user cancel reaches the callback with the same code,
                // 100. Only the message tells the failures apart.
                notifyError(100, errorMsg);
            }
            // Any RC_SIGN_IN result counts as handled, whether it succeeded, was canceled or
            // failed.
            return true;
        }
        return false;
    }
}
