/*
 * Sends the current user token with a platform name and an ad ID. GOOGLE is the predefined
 * platform value. An empty token makes validateRequest report result 1220 to the listener and
 * return true, so execute sends nothing.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public final class RequestAdId extends PSRequest<RequestAdId> {

    /**
     * Predefined value for the platform argument of the constructor.
     */
    public static final String GOOGLE = "google";

    // request param
    @Param private String user_token = API.getConfig().userToken;
    @Param private String platform;
    @Param private String adid;

    public RequestAdId(String platform, String adid) {
        this.platform = platform;
        this.adid = adid;
    }

    @Override
    public final boolean validateRequest(OnRequestListener<RequestAdId> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // True stops the send in PSRequest.execute.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return ADID;
    }

}
