// Stand-in for the Facebook SDK's AccessToken: the token a Facebook login hands back, for the
// account that logged in (the profile Graph's /me answers with). The current token is kept until
// com.facebook.login.LoginManager.logOut() or setCurrentAccessToken(null).
package com.facebook;

import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String userId;
    private final Date expires;
    final JSONObject profile;

    public AccessToken(String userId, Date expires, JSONObject profile) {
        this.userId = userId;
        this.expires = expires;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Here the token is only held in memory, unlike the SDK, which also saves it on the device.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
