/*
 * Sends only the current user token and receives a receipt JSONArray as a top-level response
 * field. validateRequest reads the token again at execute time. If the token is empty, it sets
 * result 1220 and a login message, calls onError, and skips the send.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONArray;

public final class OneExQueryConsume extends PSRequest<OneExQueryConsume> {

    // request param
    @Param private String user_token = API.getConfig().userToken;

    // return json data
    public JSONArray receipt;

    @Override
    public final boolean validateRequest(OnRequestListener<OneExQueryConsume> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // True tells PSRequest.execute not to send the request.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return ONE_EX_QUERY_CONSUME;
    }
}
