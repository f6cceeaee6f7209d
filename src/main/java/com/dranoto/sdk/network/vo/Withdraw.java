/*
 * Builds the withdraw request, which sends the current user token with is_return left false, once
 * validateRequest finds a token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

/**
 * 탈퇴하기 API 클래스
 */
public final class Withdraw extends PSRequest<Withdraw> {

    @Param
    private String user_token = API.getConfig().userToken;

    @Param
    private boolean is_return = false;

    @Override
    public final String getPath() {
        return WITHDRAW;
    }

    @Override
    public final boolean validateRequest(Request.OnRequestListener<Withdraw> listener) {

        // This refreshes the token captured at construction. An empty token sets result 1220,
        // notifies a non-null listener and returns true; otherwise the method returns false.
        this.user_token = API.getConfig().userToken;

        if (TextUtils.isEmpty(this.user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }
            return true;
        }

        return false;
    }
}
