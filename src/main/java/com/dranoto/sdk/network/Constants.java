/*
 * Holds network settings: logging flags, HttpURLConnection timeouts, and how request URLs are
 * built. A base URL is a host followed by "/api/11/" and the app's package name. The host is the
 * "dranoto.server" system property when it is set; otherwise it is the release or test host,
 * chosen by sReleaseMode. That flag starts from the stored "release_mode" preference and can only
 * be turned on, through enableReleaseMode. Endpoint paths in URL are appended to getBaseUrl.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.util.Preferences;

public class Constants {

    static final boolean API_REQUEST_PROPERTY_LOG = true;
    static final boolean API_SUCCESS_LOG          = true;

    /**
     * In milliseconds, as HttpURLConnection expects: 20 seconds, for both the connect and the read
     * timeout.
     */
    static final int     TIME_OUT = 20000;
    static final int     READ_TIME_OUT = TIME_OUT;
    static final int     sReTryCount   = 0;


    public static class URL {
        private static final String TEST_HOST = "https://test-api.example";
        private static final String RELEASE_HOST = "https://api.example";
        private static final String BASE_PATH;
        static {
            // Computed once, when URL is first used, so the application object must already be
            // available then. Example: package "a.b.c" gives "/api/11/a.b.c".
            BASE_PATH = "/api/11/" + PangApplication.getApplication().getPackageName();
        }

        protected static String getBaseUrl() {
            // The host is chosen on each call, so calling enableReleaseMode changes every URL
            // built after it. The system property "dranoto.server" (e.g. "http://127.0.0.1:8080")
            // points the host at this machine instead.
            String host = System.getProperty("dranoto.server");
            return (host != null ? host : sReleaseMode ? RELEASE_HOST : TEST_HOST) + BASE_PATH;
        }

        protected URL() {}

        protected static final String USER_DATA = "/Tracking/UserData";
        protected static final String ADID = "/Tracking/ADID";

        protected static final String PUSH_CLICKED                = "/Tracking/PushClicked";

        protected static final String INSTALL_REFERRER = "/Tracking/InstallReferrer";
        protected static final String IN_THE_CHANNEL = "/Tracking/InTheChannel";
        protected static final String LEAVE_CHANNEL = "/Tracking/LeaveChannel";

        protected static final String REQUEST_LOGIN   = "/Login";
        protected static final String REQUEST_RECOVER = "/Recover";
        protected static final String WITHDRAW = "/withdraw";
        protected static final String UPDATE_PUSH_FLAG = "/UpdatePushFlag";

        protected static final String BILLING_PAYLOAD       = "/BillingPayload";

        //일체화결제
        protected static final String ONE_EX_BILLING     = "/IamPort/Billing";

        //지급주소
        protected static final String ONE_EX_CONSUME     = "/IamPort/Consume";

        protected static final String ONE_EX_QUERY_CONSUME = "/IamPort/QueryConsume";

        //로그전송
        protected static final String SDK_LOG = "/SDKLog";

    }

    /**
     * Example: in release mode with no system property set, this is RELEASE_HOST + BASE_PATH +
     * "/IamPort/Billing".
     */
    public static String getBillingUrl() {
        return URL.getBaseUrl() + URL.ONE_EX_BILLING;
    }

    public static boolean isReleaseMode() {
        return sReleaseMode;
    }

    /**
     * Changes only the in-memory flag; the "release_mode" preference is not written. No method
     * shown sets the flag back to false.
     */
    public static void enableReleaseMode() {
        sReleaseMode = true;
    }

    /**
     * Read from preferences once, at class initialisation. When the preference is absent it
     * defaults to false, which selects the test host.
     */
    private static boolean sReleaseMode = Preferences.PreferencesHolder.getInstance().prefs.getBoolean("release_mode", false);
}
