/*
 * Implements the public login API. login checks that the session has game info and opens
 * LoginFragment; logout and withdraw work through the handler for the saved login type.
 * createHelper keeps one handler per type in a SparseArray and gives it the new callback on reuse.
 * Session fields live in ApiBase.SessionState and the login type in Preferences:
 * notifyLoginSuccess writes both and informs the game's LoginStateCallback, clearLoginState resets
 * them and reports logout, and notifyLoginFailure only logs and reports.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.tracking.TrackerBase;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.GoogleAdIdCallback;
import com.dranoto.sdk.util.LogFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.Preferences;

import java.lang.ref.WeakReference;

final class LoginManagerImpl extends LoginManager {

    /**
     * One handler per login type, created on first use and then reused.
     */
    private SparseArray<LoginHandler> handlers = new SparseArray<>();

    private LoginStateCallback loginStateCallback;
    /**
     * Held weakly so a finished activity can be collected; currentActivity then returns null.
     */
    private WeakReference<Activity> activityRef;

    @Override
    public final void setLoginStateCallback(LoginStateCallback callback) {
        loginStateCallback = callback;
    }

    @Override
    public final void login(final Activity activity, int type) {
        // Before the session has game info, login only shows a dialog asking for setup first.
        if (ApiBase.SessionState.SessionHolder.getInstance().gameInfo == null) {
            new MessageDialogFragment().setMessageRes(R.string.dialog_need_init_first_msg)
                    .setPositiveTextRes(android.R.string.ok).show(activity);
            return;
        }


        if (LogFlags.isLogEnabled(2)) {
            // Flag 2 sends the type and the app signature hash, and this happens before the NONE
            // check, so a NONE call is still logged.
            new SDKLog.Builder(2, "login")
                    .putInt("type", type)
                    .putString("keyHash", AppUtils.getSignatureHash(activity))
                    .build().execute(null);
        }

        if (type == NONE) {
            return;
        }
        // The type argument also serves as the button set the fragment shows.
        activityRef = new WeakReference<>(activity);
        LoginFragment.newInstance(activity, type).show(activity);
    }

    @Override
    public final void logout(Activity activity) {
        int loginType = Preferences.PreferencesHolder.getInstance().getLoginType();
        // With no saved type there is nothing to log out of. Otherwise the cached handler is
        // fetched with a null callback, which also detaches any fragment's callback from it, and
        // then its platform logout runs.
        if (loginType == NONE) {
            return;
        }
        LoginHandler helper = createHelper(loginType, null);
        helper.logout(activity);
    }

    @Override
    public final void showLogoutDialog(final Activity activity) {
        MessageDialogFragment dialog = new MessageDialogFragment().setMessageRes(R.string.dialog_logout_ask_msg)
                .setPositiveTextRes(R.string.logout);
        dialog.negativeTextRes = android.R.string.cancel;
        dialog.buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button logs out; cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            logout(activity);
                        }
                    }
                };
        dialog.show(activity);

    }

    @Override
    public final void withdraw(final Activity activity, final LoginManager.OnWithdrawCallback callback) {

        // Errors pass the request's result code and message to the callback. On success,
        // onWithdraw returning true skips the automatic logout.
        new Withdraw().execute(new Request.OnRequestListener() {
            @Override
            public void onError(Request request) {
                Withdraw withdraw = (Withdraw) request;
                callback.onError(withdraw.getResult(), withdraw.getMessage());
            }

            @Override
            public void onSuccess(Request request) {
                Withdraw withdraw = (Withdraw) request;
                if (withdraw.isSuccess() && !callback.onWithdraw()) {
                    logout(activity);

                }
            }
        });

    }

    @Override
    public final void showWithdrawDialog(final Activity activity, final OnWithdrawCallback callback) {
        MessageDialogFragment dialog = new MessageDialogFragment().setTitleRes(R.string.withdraw_account)
                .setMessageRes(R.string.dialog_withdraw_ask_msg)
                .setPositiveTextRes(R.string.withdraw_account);
        dialog.negativeTextRes = android.R.string.cancel;
        dialog.buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the withdraw request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            withdraw(activity, callback);
                        }
                    }
                };
        dialog.show(activity);
    }

    @Override
    final Activity currentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    @Override
    public final boolean isLogin() {
        // Being logged in means only that the session holds a user token; the saved login type is
        // not checked.
        return ApiBase.SessionState.SessionHolder.getInstance().userToken != null;
    }

    @Override
    final int getLoginType() {
        return Preferences.PreferencesHolder.getInstance().getLoginType();
    }

    @Override
    final LoginHandler createHelper(int loginType, LoginHandler.LoginCallback callback) {
        // A cached handler keeps its other state and only gets the new callback, which may be
        // null.
        LoginHandler helper = handlers.get(loginType);
        if (helper == null) {
            switch (loginType) {
                case GOOGLE:
                    helper = new GoogleLoginHelper(callback);
                    break;
                case FACE_BOOK:
                    helper = new FacebookLoginHelper(callback);
                    break;
                case NAVER:
                    helper = new NaverLoginHelper(callback);
                    break;
            }
            handlers.put(loginType, helper);
        } else {
            helper.callback = callback;
        }
        return helper;
    }

    @Override
    final void notifyLoginSuccess(int type, String accountId, String userToken) {
        // Flag 4096 sends a login event with the type.
        if (LogFlags.isLogEnabled(4096)) {
            new SDKLog.Builder(4096, "onLogin")
                    .putInt("type", type)
                    .build().execute(null);
        }
        TrackerBase tracker = TrackerBase.InstanceHolder.getInstance();
        // The First_Login flag defaults to true, so the first success logs a first-login event and
        // clears the flag; every later success logs the two login events instead.
        if (Preferences.PreferencesHolder.getInstance().prefs.getBoolean("First_Login", true)) {
            Preferences.PreferencesHolder.getInstance().prefs.edit().putBoolean("First_Login", false).apply();
            tracker.logEvent2(0, "First_Login", null);
        } else {
            tracker.logEvent2(2, "Login", null);
            tracker.logEvent2(1, "login", null);
        }

        // Save session and user information
        ApiBase.SessionState.SessionHolder.getInstance().userToken = userToken;
        ApiBase.SessionState.SessionHolder.getInstance().accountId = accountId;
        Preferences.PreferencesHolder.getInstance().saveLoginType(type);

        // Token, account id and type are stored before the game's callback runs, so isLogin
        // already returns true inside onLogin.
        if (loginStateCallback != null) {
            loginStateCallback.onLogin(userToken);
        }
        ApiBase.SessionState session = ApiBase.SessionState.SessionHolder.getInstance();
        // After the callback, the session is handed to GoogleAdIdCallback for the advertising id
        // fetch.
        AppUtils.fetchAdvertisingId(new GoogleAdIdCallback(session));
    }

    @Override
    final void clearLoginState() {
        ApiBase.SessionState.SessionHolder.getInstance().userToken = null;
        if (!Preferences.PreferencesHolder.getInstance().saveLoginType(NONE)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (loginStateCallback != null) {
                        loginStateCallback.onLogout();
                    }
                }
            }.start();
        } else {
            if (loginStateCallback != null) {
                loginStateCallback.onLogout();
            }
        }
    }

    @Override
    final void notifyLoginFailure(String platformName, int code, String message) {
        String errorMsg = "login fail [" + platformName + ", " + message + "]";
        Logger.logDebugAlways("LoginManager", errorMsg);
        if (LogFlags.isLogEnabled(8192)) {
            new SDKLog.Builder(8192, "onLoginError")
                    .putString("platformName", platformName)
                    .putInt("code", code)
                    .putString("reason", message)
                    .build().execute(null);
        }
        if (loginStateCallback != null) {
            loginStateCallback.onError(code, errorMsg);
        }
    }

}
