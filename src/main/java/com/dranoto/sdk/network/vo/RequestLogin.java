/*
 * Logs in with a platform name, a platform ID and an email, and attaches a DeviceObject that
 * describes the device and its push settings. There is no token check, because the reply's data
 * carries the user_token. RequestRecover reuses DeviceObject.
 */
package com.dranoto.sdk.network.vo;

import android.os.Build;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Preferences;

public final class RequestLogin extends PSRequest<RequestLogin> {

    @Param private String platform;
    @Param private String platformID;
    @Param private String email;
    @Param private DeviceObject device;

    // return json data
    public Data data;

    public RequestLogin(String platform, String id, String email) {
        this.platform = platform;
        this.platformID = id;
        this.email = email;

        // DeviceObject's field initializers run here, so the device and push values are captured
        // when the request is built, not when it is executed.
        device = new DeviceObject();
    }

    /**
     * Package-private so RequestRecover can send the same device description.
     */
    static final class DeviceObject extends InvalidValueCheckClass {
        @Param private String os = "android";
        @Param private String sdk = String.valueOf(Build.VERSION.SDK_INT);
        @Param private String manufacturer = Build.MANUFACTURER;
        @Param private String model = Build.MODEL;
        @Param private String push_os = "android";
        @Param private String push_id = ApiBase.SessionState.SessionHolder.getInstance().pushToken;
        /**
         * Daytime push permission is read from the "push_receive" preference and defaults to true
         * when it is unset.
         */
        @Param private boolean push_allow_daytime = Preferences.PreferencesHolder.getInstance().prefs.getBoolean("push_receive", true);
        /**
         * Nighttime permission comes from the preferences helper rather than a direct key lookup.
         */
        @Param private boolean push_allow_nighttime = Preferences.PreferencesHolder.getInstance().isPushReceiveNight();
    }

    @Override
    public final String getPath() {
        return REQUEST_LOGIN;
    }

    public static final class Data extends InvalidValueCheckClass {
        public boolean returnable;
        public String account_id;
        public String state;
        public String user_token;
        public String reason;
    }
}
