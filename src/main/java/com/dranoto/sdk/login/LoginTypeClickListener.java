/*
 * Maps a click on one of the three platform button ids to its login type, stores the handler from
 * createHelper, bound to the fragment's callback, in the fragment, and starts it with begin;
 * clicks on any other view are ignored.
 */
package com.dranoto.sdk.login;

import android.view.View;

import com.dranoto.sdk.R;

final class LoginTypeClickListener implements View.OnClickListener {

    final LoginFragment fragment;

    LoginTypeClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.loginGoogle) {
            fragment.loginHandler = LoginManager.getInstance().createHelper(LoginManager.GOOGLE, fragment.callback);
        } else if (id == R.id.loginFaceBook) {
            fragment.loginHandler = LoginManager.getInstance().createHelper(LoginManager.FACE_BOOK, fragment.callback);
        } else if (id == R.id.loginNaver) {
            fragment.loginHandler = LoginManager.getInstance().createHelper(LoginManager.NAVER, fragment.callback);
        } else {
            return;
        }
        fragment.loginHandler.begin(fragment);
    }
}
