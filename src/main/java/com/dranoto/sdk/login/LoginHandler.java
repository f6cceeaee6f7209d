/*
 * Serves as the base of each platform login. A subclass gets the platform's id and email and calls
 * loginWithCredentials, which reports onLoginSuccess and sends a RequestLogin. The state in the
 * server reply then leads to onLogin, a withdraw-recovery dialog, a block error or a generic
 * error. Outcomes go through the single callback field, which may be null once the fragment is
 * gone, so most reports check it first. loginRequest and recoverRequest hold the requests in
 * flight so LoginFragment can cancel them.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Logger;

public abstract class LoginHandler extends ApiBase {

    /**
     * Platform constant; LoginManagerImpl uses it as the cache key and saves it as the login type
     * on success.
     */
    int loginType;

    /**
     * Sent to the server in RequestLogin and used in logs and failure reports.
     */
    String platformName;
    /**
     * createHelper replaces it on reuse. LoginFragment.onDestroyView sets it to null, and so does
     * LoginManagerImpl.logout on a cached handler, through createHelper(type, null).
     */
    LoginCallback callback;
    RequestLogin loginRequest;
    RequestRecover recoverRequest;

    LoginHandler(int loginType, String platformName, LoginCallback callback) {
        this.loginType = loginType;
        this.platformName = platformName;
        this.callback = callback;
    }

    /**
     * Starts a login from a button click: onStart disables the buttons and may show progress, then
     * the subclass starts its platform flow.
     */
    final void begin(SdkFragment fragment) {
        if (callback != null) {
            callback.onStart();
        }
        onFragmentAttached(fragment);
    }

    abstract void logout(Activity activity);
    abstract void attach(SdkFragment fragment);

    abstract boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    abstract void onFragmentAttached(SdkFragment fragment);

    /**
     * Called before the withdraw, blocked and unknown-state branches of handleLoginResponse; a
     * subclass overrides it to sign out of the platform.
     */
    void logoutPlatform(Activity activity) {
        // Nothing by default
    }

    protected final void loginWithCredentials(String id, String email) {
        // Once the callback is gone, no request is sent.
        if (callback == null) {
            return;
        }
        callback.onLoginSuccess(id, email);
        sendLoginRequest(id, email);
    }

    private void sendLoginRequest(String id, String email) {
        // A new request replaces any earlier reference. Because each listener clears the field
        // only when it still points to its own request, a late reply to an older request cannot
        // clear a newer one.
        loginRequest = new RequestLogin(platformName, id, email);
        loginRequest.execute(new Request.OnRequestListener() {
            @Override
            public void onError(Request request) {
                RequestLogin requestLogin = (RequestLogin) request;
                if (loginRequest == requestLogin) {
                    loginRequest = null;
                }
                // A transport failure becomes code 0, which LoginFragment shows as a network error
                // while keeping the saved login type.
                notifyError(0, null);
            }

            @Override
            public void onSuccess(Request request) {
                RequestLogin requestLogin = (RequestLogin) request;
                if (loginRequest == requestLogin) {
                    loginRequest = null;
                }
                if (requestLogin.isSuccess() && requestLogin.data != null) {
                    handleLoginResponse(requestLogin.data.state, requestLogin.data.user_token, requestLogin.data.account_id, requestLogin.data.reason, requestLogin.data.returnable);
                    if (requestLogin.getMessage() != null) {
                        Logger.logDebugAlways("LoginHelper", "onLogin Error Response: " + requestLogin.getMessage());
                    }
                } else {
                    // A rejected or empty response calls logout, as LoginManager.logout does,
                    // then reports through onRecoverError.
                    logout(LoginManager.getInstance().currentActivity());
                    if (callback != null) {
                        callback.onRecoverError(requestLogin.getResult(), requestLogin.getMessage());
                    }
                }
            }
        });
    }

    final void handleLoginResponse(String state, String userToken, String accountId, String block_reason, boolean returnable) {
        // The server state is compared without regard to case: normal completes the login,
        // withdraw offers recovery, blocked reports ERROR_BLOCK with the reason, and any other
        // value reports code 300 with the state as message. RecoverRequestListener also calls this
        // method, with returnable false.
        if ("normal".equalsIgnoreCase(state)) {
            if (callback != null) {
                callback.onLogin(accountId, userToken);
            }
        } else if ("withdraw".equalsIgnoreCase(state)) {
            logoutPlatform(LoginManager.getInstance().currentActivity());
            // The dialog takes its strings from the activity LoginManager holds, and it cannot be
            // cancelled, so the outcome arrives only through WithdrawDialogListener.
            Activity activity = LoginManager.getInstance().currentActivity();
            DialogInterface.OnClickListener withdrawDialogListener = new WithdrawDialogListener(this, userToken);
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitle(activity.getString(R.string.dialog_withdraw_login_title));
            dialog.buttonListener = withdrawDialogListener;
            dialog.cancelable = false;
            // With returnable set, the dialog shows a recover button and cancel; otherwise it
            // shows only OK as the negative button, which WithdrawDialogListener turns into
            // ERROR_WITHDRAW.
            if(returnable){
                    dialog.setMessage(activity.getString(R.string.dialog_withdraw_login_msg)).setPositiveText(activity.getString(R.string.return_withdraw)).negativeTextRes = android.R.string.cancel;
            } else {
                    dialog.setMessage(activity.getString(R.string.dialog_login_return_user_over_days)).setNegativeText(activity.getString(android.R.string.ok));
            }
            dialog.show(activity);
        } else if ("blocked".equalsIgnoreCase(state)) {
            logoutPlatform(LoginManager.getInstance().currentActivity());
            if (callback != null) {
                callback.onError(LoginManager.ERROR_BLOCK, block_reason);
            }
        } else {
            logoutPlatform(LoginManager.getInstance().currentActivity());
            notifyError(300, state);
        }
    }

    protected final void notifyError(int code, String message) {
        if (callback == null) {
            return;
        }
        callback.onError(code, message);
    }

    protected final void notifyClear() {
        if (callback == null) {
            return;
        }
        callback.onClear();
    }

    protected final void notifyCancel() {
        if (callback == null) {
            return;
        }
        callback.onCancel();
    }

    /**
     * Implemented by LoginFragment; the calls in this class ignore every returned boolean.
     */
    static abstract class LoginCallback {
        abstract boolean onStart();
        abstract boolean onLogin(String accountId, String userToken);
        abstract boolean onLoginSuccess(String id, String email);
        abstract boolean onClear();
        abstract boolean onCancel();
        abstract boolean onError(int code, String message);
        abstract boolean onRecoverError(int code, String message);
    }
}
