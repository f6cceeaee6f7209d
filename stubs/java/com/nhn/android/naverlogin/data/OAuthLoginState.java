// Stand-in for the Naver login SDK's OAuthLoginState: whether an access token is kept.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    /**
     * The Naver SDK also has NEED_REFRESH_TOKEN.
     */
    NEED_INIT, NEED_LOGIN, OK
}
