/*
 * Builds a request that sends a JSON object together with the user token. The object is either
 * passed in ready-made or parsed from text, and validateRequest refreshes and checks the token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에 사용자의 정보를 보내는 요청 클래스
 */
public final class UserData extends PSRequest<UserData> {

    @Param
    private String user_token = API.getConfig().userToken;

    @Param
    private JSONObject data;

    public UserData(JSONObject data) {
        super();
        this.data = data;
    }

    /**
     * Malformed text throws JSONException from here, so no request object is built from it.
     */
    public UserData(String strData) throws JSONException {
        super();

        this.data = new JSONObject(strData);
    }

    @Override
    public final String getPath() {
        return USER_DATA;
    }

    @Override
    public final boolean validateRequest(Request.OnRequestListener<UserData> listener) {

        // The token is re-read because the initializer captured it at construction. If it is
        // empty, a listener (when given) receives result 1220, and true is returned whether or not
        // there is a listener.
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
