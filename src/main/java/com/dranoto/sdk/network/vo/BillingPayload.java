/*
 * Sends the current user token, a market, a product ID and a caller-built JSON payload, and
 * receives a billing token in data. The validateRequest override reads the token again when
 * execute runs. If the token is empty, it reports result 1220 with a login message to the listener
 * and stops the send.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONObject;

public final class BillingPayload extends PSRequest<BillingPayload> {

    // request param
    @Param private String user_token = API.getConfig().userToken;
    @Param private String market;
    @Param private String productID;
    @Param private JSONObject payload;

    // return json data
    public Data data;

    public BillingPayload(String market, String productId, JSONObject payload) {
        this.market = market;
        this.productID = productId;
        this.payload = payload;
    }

    @Override
    public final boolean validateRequest(OnRequestListener<BillingPayload> listener) {
        user_token = API.getConfig().userToken; // if user_token was changed in that time
        // dranoto user_token
        if (TextUtils.isEmpty(user_token)) {
            // With no listener, the request is still skipped, but no one is told.
            if (listener != null) {
                this.result = 1220;
                this.message = "Empty user_token, need login";
                listener.onError(this);
            }

            // A true return makes PSRequest.execute return before any headers are logged or
            // API.execute is called.
            return true;
        }

        return false;
    }

    @Override
    public final String getPath() {
        return BILLING_PAYLOAD;
    }

    public final static class Data extends InvalidValueCheckClass {
        public String billing_token;
    }
}
