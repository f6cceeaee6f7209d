/*
 * Handles the reply to the recover request sent from the withdraw dialog, and reaches the handler
 * through WithdrawDialogListener. It clears recoverRequest only if that field still refers to this
 * request and maps a transport failure to code 0. A valid reply goes back through
 * handleLoginResponse with returnable false, so a second withdraw state cannot offer recovery
 * again. A rejected or empty reply goes to onRecoverError while the callback is still set.
 */
package com.dranoto.sdk.login;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestRecover;

final class RecoverRequestListener implements Request.OnRequestListener {

    final WithdrawDialogListener withdrawListener;

    RecoverRequestListener(WithdrawDialogListener withdrawListener) {
        this.withdrawListener = withdrawListener;
    }

    @Override
    public final void onError(Request request) {
        RequestRecover requestRecover = (RequestRecover) request;
        if (withdrawListener.handler.recoverRequest == requestRecover) {
            withdrawListener.handler.recoverRequest = null;
        }
        withdrawListener.handler.notifyError(0, null);
    }

    @Override
    public final void onSuccess(Request request) {
        RequestRecover requestRecover = (RequestRecover) request;
        if (withdrawListener.handler.recoverRequest == requestRecover) {
            withdrawListener.handler.recoverRequest = null;
        }
        if (requestRecover.isSuccess() && requestRecover.data != null) {
            withdrawListener.handler.handleLoginResponse(requestRecover.data.state, requestRecover.data.user_token, requestRecover.data.account_id, requestRecover.data.reason, false);
        } else if (withdrawListener.handler.callback != null) {
            withdrawListener.handler.callback.onRecoverError(requestRecover.getResult(), requestRecover.getMessage());
        }

    }
}
