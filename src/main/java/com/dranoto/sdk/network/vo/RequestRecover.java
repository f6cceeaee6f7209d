/*
 * Recovers a session by sending a caller-supplied user token and a fresh DeviceObject, and
 * receives account data and a new user_token. Unlike the other token requests, validateRequest
 * does not read API.getConfig again; it checks only the token given to the constructor.
 */
package com.dranoto.sdk.network.vo;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public final class RequestRecover extends PSRequest<RequestRecover> {

    // request param
    @Param private String user_token;
    @Param private RequestLogin.DeviceObject device;

    // return json data
    public Data data;

    /**
     * NonNull only marks intent; an empty or null token is caught later by validateRequest.
     */
    public RequestRecover(@NonNull String userToken) {
        this.user_token = userToken;
        device = new RequestLogin.DeviceObject();
    }

    @Override
    public final boolean validateRequest(OnRequestListener<RequestRecover> listener) {

        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // An empty token sets result 1220, notifies the listener, and skips the send.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return REQUEST_RECOVER;
    }

    public static final class Data extends InvalidValueCheckClass {
        public String account_id;
        public String state;
        public String user_token;
        public String reason;
    }

}
