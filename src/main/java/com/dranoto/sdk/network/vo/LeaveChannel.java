/*
 * Sends only the current user token. The class declares no response fields, so callers read the
 * outcome from isSuccess, getResult and getMessage. The token check works as in the other
 * token-based requests: if it is empty, the listener receives result 1220 and nothing is sent.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public final class LeaveChannel extends PSRequest<LeaveChannel> {

    // request param
    @Param private String user_token = API.getConfig().userToken;

    @Override
    public final boolean validateRequest(OnRequestListener<LeaveChannel> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // True means the request is dropped; PSRequest.execute returns at once.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return LEAVE_CHANNEL;
    }

}
