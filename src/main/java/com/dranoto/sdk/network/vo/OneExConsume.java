/*
 * Sends the current user token and a caller-supplied JSONArray of receipts, and receives
 * success_count as a top-level field, not inside a data object. An empty token is reported as
 * result 1220 through onError, and the request is not sent.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONArray;

public final class OneExConsume extends PSRequest<OneExConsume> {

    // request param
    @Param private String user_token = API.getConfig().userToken;
    @Param private JSONArray receipt;

    // return json data
    public int success_count;

    public OneExConsume(JSONArray receipt) {
        // The array is stored as passed; an empty array is still sent.
        this.receipt = receipt;
    }

    @Override
    public final boolean validateRequest(OnRequestListener<OneExConsume> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // Returning true skips the send. Without a listener, the caller gets no callback at
            // all.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return ONE_EX_CONSUME;
    }
}
