/*
 * Builds the push-flag update request. The @Param fields carry the user token, a day flag that
 * stays true, and a night flag that the caller sets. getPath names the endpoint, and
 * validateRequest refreshes and checks the token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public final class UpdatePushFlag extends PSRequest<UpdatePushFlag> {

    @Param
    private String user_token = API.getConfig().userToken;

    @Param
    private boolean allow_daytime = true;

    @Param
    private boolean allow_nighttime = false;

    public UpdatePushFlag(boolean allowNighttime) {
        super();
        allow_nighttime = allowNighttime;
    }

    @Override
    public final String getPath() {
        return UPDATE_PUSH_FLAG;
    }

    @Override
    public final boolean validateRequest(Request.OnRequestListener<UpdatePushFlag> listener) {

        // The field initializer captured the token at construction, so it is read again here. An
        // empty token reports result 1220 to a non-null listener and returns true; any other token
        // returns false.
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
