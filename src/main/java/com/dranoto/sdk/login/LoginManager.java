package com.dranoto.sdk.login;

import android.app.Activity;

import com.dranoto.sdk.util.ApiBase;

/**
 * 계정 로그인을 위한 클래스
 * {@link #login(Activity, int)} 을 통해 계정 로그인을 진행한다.
 */
public class LoginManager extends ApiBase {

    /** 로그인하지 않은 상태를 나타내는 값 */
    public static final int NONE = 0;
    /** google 계정으로 로그인을 진행하기 위한 protocol type 값 */
    public static final int GOOGLE = 1;
    /** facebook 계정으로 로그인을 진행하기 위한 protocol type 값 */
    public static final int FACE_BOOK = 2;
    /** DEPRECATED. naver 계정으로 로그인을 진행하기 위한 protocol type 값 */
    @Deprecated
    public static final int NAVER = 4;

    /**
     * Protocol names paired with the type constants. Each helper passes both to LoginHandler, for
     * example GOOGLE with GOOGLE_NAME.
     */
    public static final String GUEST_NAME = "guest";
    public static final String GOOGLE_NAME = "google";
    public static final String FACE_BOOK_NAME = "facebook";
    public static final String NAVER_NAME = "naver";

    /** 탈퇴 관련 오류 code */
    public static final int ERROR_WITHDRAW = 400;
    /** 차단 관련 오류 code */
    public static final int ERROR_BLOCK = 500;

    /**
     * In this class every operation is empty and returns a default (false, null or 0). getInstance
     * returns a LoginManagerImpl.
     */
    protected LoginManager() {
    }

    /**
     * The holder idiom creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that thread safe.
     */
    static final class SingletonHolder {
        private static final LoginManager instance = new LoginManagerImpl();
    }

    /**
     * Always returns the same instance.
     */
    public static LoginManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * SDK 내부 login 상태 관련 callback interface.
     */
    public static abstract class LoginStateCallback {
        /** 로그인 성공에 대한 callback 함수 */
        public abstract void onLogin(String id);
        /** 오류 발생에 대한 callback 함수 */
        public abstract void onError(int code, String message);
        /** 로그아웃 발생시 callback 함수 */
        public abstract void onLogout();
    }

    /**
     * login 상태가 변화할 경우 callback 으로 전달될 LoginStateCallback instance
     * @param callback 전달 callback 객체
     */
    public void setLoginStateCallback(LoginStateCallback callback) {
    }

    /**
     * 회원탈퇴 callback 정의 class
     */
    public interface OnWithdrawCallback {
        /**
         * 회원탈퇴 처리 callback 함수
         */
        boolean onWithdraw();

        /**
         * 회원탈퇴 처리시 오류 발생에 대한 callback 함수
         */
        void onError(int errorCode, String message);
    }

    /**
     * 계정 로그인 처리.
     *
     * @param activity 로그인 처리가 시작되는 activity
     * @param loginType 로그인 처리할 계정 타입. 타입별 인자 값은 클래스가 정의한 static 값으로 명시.
     */
    public void login(Activity activity, int loginType) {
    }

    /**
     * 회원 탈퇴 처리.
     *
     * @param activity 회원탈퇴 처리가 시작되는 activity
     * @param callback 회원탈퇴 처리 callback
     */
    public void withdraw(Activity activity, OnWithdrawCallback callback) {
    }

    /**
     * 회원 탈퇴 처리. dialog 를 통해 사용자의 확인을 얻는다.
     *
     * @param activity 회원탈퇴 처리가 시작되는 activity
     * @param callback 회원탈퇴 처리 callback
     */
    public void showWithdrawDialog(Activity activity, OnWithdrawCallback callback) {
    }

    /**
     * 로그인 여부를 확인합니다.
     *
     * @return boolean 로그인 여부
     */
    public boolean isLogin() {
        return false;
    }

    /**
     * 로그아웃 처리
     *
     * @param activity 로그아웃 처리가 시작되는 activity
     */
    public void logout(Activity activity) {
    }

    /**
     * 로그아웃 처리. dialog 를 통해 사용자의 확인을 얻음.
     *
     * @param activity 로그아웃 처리가 시작되는 activity
     */
    public void showLogoutDialog(Activity activity) {
    }

    Activity currentActivity() {
        return null;
    }

    /*===========================================================================================*/
    /* HIDDEN APIs */
    /*===========================================================================================*/

    /**
     * 로그인 타입에 해당하는 로그인 핸들러 객체를 얻는다.
     *
     * @param loginType 요청 로그인 타입
     * @param callback 로그인 이벤트에 대한 callback 함수
     */
    LoginHandler createHelper(int loginType, LoginHandler.LoginCallback callback) {
        // The base class creates no handler and returns null for every type.
        return null;
    }

    /**
     * 계정 로그인 성공시 호출한다.
     *
     * @param loginType 로그인한 계정 type
     * @param userId 로그인 계정의 유저 id
     * @param token 로그인 인증에 성공한 토큰
     */
    void notifyLoginSuccess(int loginType, String userId, String token) {
    }

    /**
     * 계정 로그인 실패시 호출한다.
     *
     * @param protocol 로그인한 계정 type
     * @param errorCode 로그인 처리 오류 코드
     * @param message 로그인 처리 실패 문구
     */
    void notifyLoginFailure(String protocol, int errorCode, String message) {

    }

    /**
     * 로그인한 계정 타입을 얻는다.
     *
     * @return 계정 타입
     */
    int getLoginType() {
        // 0 is NONE, the not-logged-in value.
        return NONE;
    }

    /**
     * 계정 로그인 정보 삭제
     */
    void clearLoginState() {

    }
}
