/*
 * Sends the current user token and a channel name, and receives one integer, nextsec, in data.
 * validateRequest reads the token again just before sending. If the token is empty, it reports
 * result 1220 to the listener and returns true, so execute never sends.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public final class InTheChannel extends PSRequest<InTheChannel> {

    // request param
    @Param private String user_token = API.getConfig().userToken;
    @Param public String channel;

    // return json data
    public Data data;

    public InTheChannel(String channel) {
        // The channel is passed as given; this class does not check whether it is null or empty.
        this.channel = channel;
    }

    @Override
    public final boolean validateRequest(OnRequestListener<InTheChannel> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // Returning true stops PSRequest.execute before API.execute is called.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return IN_THE_CHANNEL;
    }

    public static final class Data extends InvalidValueCheckClass {
        public int nextsec;
    }

}
