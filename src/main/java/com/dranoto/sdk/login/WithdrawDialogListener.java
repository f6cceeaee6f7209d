/*
 * Handles the withdraw dialog's buttons: the positive button sends a RequestRecover with the token
 * from the login reply and stores it as recoverRequest so LoginFragment can cancel it; any other
 * button reports ERROR_WITHDRAW, which closes the login fragment.
 */
package com.dranoto.sdk.login;

import android.content.DialogInterface;

import com.dranoto.sdk.network.vo.RequestRecover;

final class WithdrawDialogListener implements DialogInterface.OnClickListener {

    final LoginHandler handler;
    final String userToken;

    WithdrawDialogListener(LoginHandler handler, String userToken) {
        this.handler = handler;
        this.userToken = userToken;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            handler.recoverRequest = new RequestRecover(userToken);
            handler.recoverRequest.execute(new RecoverRequestListener(this));
        } else {
            handler.notifyError(LoginManager.ERROR_WITHDRAW, null);
        }
    }
}
