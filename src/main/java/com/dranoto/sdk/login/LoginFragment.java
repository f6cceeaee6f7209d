/*
 * Runs the login screen. It inflates a layout chosen by the theme. With no saved login type it
 * shows the platform buttons; with a saved type it starts that platform's handler at once. One
 * LoginCallback is how any LoginHandler reports start, success, cancel, clear and errors; it
 * enables or disables the buttons, drives the shared progress overlay, shows error dialogs and
 * passes the outcome to LoginManager. onDestroyView detaches that callback and cancels the
 * handler's pending requests, so a late server reply never reaches this fragment.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.GameDialogs;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.FragmentContainerView;
import com.dranoto.sdk.view.LoginSelectView;

public class LoginFragment extends SdkFragment {

    private View closeButton;
    private View selectLayout;
    private LoginSelectView loginSelectView;
    /**
     * Overlay fetched on demand by showProgress and hideProgress. It stays null while getOrCreate
     * returns null, so each later call tries again.
     */
    private FragmentContainerView progressDialog;

    /**
     * Built in createContentView, so it exists before onActivityCreated or any click hands it to a
     * handler. It is package-private so LoginTypeClickListener can pass it to createHelper.
     */
    LoginHandler.LoginCallback callback;
    /**
     * Handler in use, set either in onActivityCreated or by LoginTypeClickListener; it is null
     * until one of them runs, which is why onStart and onActivityResult check it.
     */
    LoginHandler loginHandler;
    /**
     * Button set that LoginManagerImpl.login passes as its type argument; it is only read in
     * onActivityCreated, for LoginSelectView.setButtons.
     */
    private int buttons;

    @Nullable
    @Override
    public final View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The theme attribute layout_login selects the layout resource, so a host theme can supply
        // its own layout as long as it holds btnClose, loginSelectLayout and loginSelect.
        TypedValue value = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_login, value, true);
        View layout = inflater.inflate(value.resourceId, container, false);
        closeButton = layout.findViewById(R.id.btnClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismissFragment();
            }
        });

        selectLayout = layout.findViewById(R.id.loginSelectLayout);
        loginSelectView = (LoginSelectView) layout.findViewById(R.id.loginSelect);

        // Every method returns false, and the calls in LoginHandler and in this class ignore the
        // returned value.
        callback = new LoginHandler.LoginCallback() {
            @Override
            final boolean onStart() {
                // Disabling the buttons blocks a second platform choice while a login runs;
                // onCancel is the only method here that enables them again.
                loginSelectView.setEnabled(false);
                // Type 2 shows no progress while logging in
                if (loginHandler != null && loginHandler.loginType == LoginManager.FACE_BOOK) {
                    return false;
                }
                showProgress();
                return false;
            }

            // Called for the server state normal: the fragment closes first, then LoginManager
            // stores token, account id and login type and informs the game's callback.
            @Override
            final boolean onLogin(String accountId, String userToken) {
                dismissFragment();
                LoginManager.getInstance().notifyLoginSuccess(loginHandler.loginType, accountId, userToken);
                return false;
            }

            // loginWithCredentials calls this just before it sends the server request, so the
            // overlay covers the network round trip; the debug line includes id and email, the
            // always-on line only the platform name.
            @Override
            final boolean onLoginSuccess(String id, String email) {
                showProgress();
                Logger.logDebug("LoginFragment",
                        "onLogin: type=" + loginHandler.platformName + " / id=" + id + " / email=" + email);
                Logger.logDebugAlways("LoginFragment", "onLogin: type=" + loginHandler.platformName);
                return false;
            }

            @Override
            final boolean onClear() {
                // Reached through notifyClear: forget the saved platform and session so nothing
                // stale is reused.
                Preferences.PreferencesHolder.getInstance().saveLoginType(LoginManager.NONE);
                ApiBase.SessionState.SessionHolder.getInstance().accountId = null;
                ApiBase.SessionState.SessionHolder.getInstance().userToken = null;
                return false;
            }

            // A cancel does not tell LoginManager anything and leaves the fragment open, so the
            // user can pick another platform.
            @Override
            final boolean onCancel() {
                loginSelectView.setEnabled(true);
                hideProgress();
                Logger.logDebugAlways("LoginFragment", "onCancel: login");
                return false;
            }

            @Override
            final boolean onError(int code, String message) {
                hideProgress();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dismissFragment();
                    }
                };
                switch (code) {
                    case 0:
                        GameDialogs.showNetworkErrorDialog(getActivity(), android.R.string.ok, listener);
                        break;
                    case 100:
                    case 300: {
                        MessageDialogFragment dialog = new MessageDialogFragment()
                                .setMessageRes(R.string.dialog_login_error_msg);
                        dialog.buttonListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                    case 120: {
                        MessageDialogFragment dialog = new MessageDialogFragment()
                                .setMessageRes(R.string.dialog_login_error_msg_mission_value);
                        dialog.buttonListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                    // Sent when the user declines recovery in the withdraw dialog, which already
                    // made the choice, so the fragment closes without another dialog.
                    case LoginManager.ERROR_WITHDRAW:
                        dismissFragment();
                        break;
                    // The block reason from the server becomes the dialog message, under the
                    // account_block title.
                    case LoginManager.ERROR_BLOCK: {
                        MessageDialogFragment dialog = new MessageDialogFragment()
                                .setTitleRes(R.string.account_block).setMessage(message);
                        dialog.buttonListener = listener;
                        dialog.show(getActivity());
                        break;
                    }
                    default:
                        break;
                }
                // Code 0 keeps the saved login type and session, so the next onActivityCreated
                // resumes the saved platform. Every other code clears them as onClear does.
                if (code != 0) {
                    Preferences.PreferencesHolder.getInstance().saveLoginType(LoginManager.NONE);
                    ApiBase.SessionState.SessionHolder.getInstance().accountId = null;
                    ApiBase.SessionState.SessionHolder.getInstance().userToken = null;
                }
                // The failure is reported for every code, including codes the switch ignores.
                LoginManager.getInstance().notifyLoginFailure(loginHandler.platformName, code, message);
                return false;
            }

            @Override
            final boolean onRecoverError(final int code, final String message) {
                MessageDialogFragment dialog = new MessageDialogFragment().setMessage(message);
                dialog.buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        dismissFragment();
                        LoginManager.getInstance().notifyLoginFailure(loginHandler.platformName, code, message);
                    }
                };
                dialog.show(getActivity());
                return false;
            }
        };
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int loginType = LoginManager.getInstance().getLoginType();
        if (loginType == LoginManager.NONE) {
            selectLayout.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            loginSelectView.setButtons(buttons);
            loginSelectView.setOnClickListener(new LoginTypeClickListener(this));
            loginSelectView.setEnabled(true);
        } else {
            showProgress();
            // createHelper returns the cached handler for this type, bound to this fragment's
            // callback.
            loginHandler = LoginManager.getInstance().createHelper(loginType, callback);
            LoginHandler handler = loginHandler;
            // This repeats LoginHandler.begin, except that it calls attach instead of
            // onFragmentAttached.
            if (handler.callback != null) {
                handler.callback.onStart();
            }
            handler.attach(this);
        }
    }

    final void showProgress() {
        // The overlay belongs to the activity, not to this view; if getOrCreate returns null the
        // call does nothing.
        if (progressDialog == null) {
            progressDialog = FragmentContainerView.getOrCreate(getActivity());
        }
        if (progressDialog != null) {
            progressDialog.showProgress(-1);
        }
    }

    final void hideProgress() {
        if (progressDialog == null) {
            progressDialog = FragmentContainerView.getOrCreate(getActivity());
        }
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
    }

    static LoginFragment newInstance(Activity activity, int buttons) {
        // buttons is set after instantiate and before the caller's show, so it is in place when
        // onActivityCreated reads it.
        LoginFragment instance = FragmentHelper.instantiate(activity, LoginFragment.class);
        instance.buttons = buttons;
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (loginHandler != null && loginHandler.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideProgress();
        if (loginHandler != null) {
            LoginHandler handler = loginHandler;
            handler.callback = null;
            if (handler.loginRequest != null) {
                handler.loginRequest.cancel();
                handler.loginRequest = null;
            }
            if (handler.recoverRequest != null) {
                handler.recoverRequest.cancel();
                handler.recoverRequest = null;
            }
        }
    }

}
