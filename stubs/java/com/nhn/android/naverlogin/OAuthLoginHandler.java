// Stand-in for the Naver login SDK's OAuthLoginHandler: told on the main thread how the Naver
// login screen ended.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
