/*
 * Sends an SDK log entry as a JSON string, together with a device_uuid taken from the shared
 * session. The Builder collects FLAG, TAG, the app package name and any extra key-values, then
 * build() stamps the time and creates the request. The constructor fills session.serverKey if it
 * is unset, so every later log reuses that value.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.API;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.ApiBase;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 로그 전송 요청
 */
public final class SDKLog extends PSRequest<SDKLog> {

    /////////////////  inner builder class
    public static class Builder {
        /**
         * Collects the log fields; every entry reaches the request as one string through toString
         * in build().
         */
        private JSONObject json;

        public Builder(int flag, String tag) {
            json = new JSONObject();
            try {
                json.put("FLAG", flag);
                json.put("TAG", tag);
                json.put("package", PangApplication.getApplication().getPackageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A key equal to FLAG, TAG or package overwrites that entry, and org.json removes the key
         * when the value is null. Exceptions are swallowed so that chaining continues.
         */
        public final Builder putString(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // nothing
            }

            return this;
        }

        public final Builder putBoolean(String key, boolean value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // nothing
            }

            return this;
        }

        public final Builder putInt(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                // nothing
            }

            return this;
        }


        /**
         * The stamp is only the time of day in the Asia/Seoul zone, for example "14:05:09", with
         * no date; a caller's own "time" key is overwritten.
         */
        public final SDKLog build() {
            try {
                SimpleDateFormat seoulTime = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                seoulTime.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                json.put("time", seoulTime.format(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTime()));
            } catch (JSONException e) {
                // nothing
            }

            return new SDKLog(json.toString());
        }
    }
    /////////////////

    // request param
    @Param private String device_uuid;
    @Param private String log;

    public SDKLog(String log) {
        ApiBase.SessionState session = API.getConfig();

        // The first log creates the key from the current epoch milliseconds. The time zone does
        // not change that value, so a millisecond count of 1234567890123 becomes "1234567890123".
        if (session.serverKey == null) {
            session.serverKey = String.valueOf(GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).getTimeInMillis());
        }

        // Because serverKey is set on the shared session, later SDKLog requests send the same
        // device_uuid.
        this.device_uuid = session.serverKey;
        this.log = log;
    }

    @Override
    public final String getPath() {
        return SDK_LOG;
    }

    @Override
    public final boolean shouldAppendLanguage() {
        // No language query is appended; the path is used as is.
        return false;
    }

}
