package com.dranoto.sdk.util;

import android.util.Log;

import com.dranoto.sdk.BuildConfig;

public final class Logger {
    /** 빌드 타입이 debug 일 때만 "### " 로그를 출력한다. */
    private static final boolean isDebug = "debug".equalsIgnoreCase(BuildConfig.BUILD_TYPE);

    public static void logInfo(String tag, String msg) {
        if (isDebug) Log.i(tag, "### " + msg);
    }
    public static void logDebug(String tag, String msg) {
        if (isDebug) Log.d(tag, "### " + msg);
    }
    public static void logWarn(String tag, String msg) {
        if (isDebug) Log.w(tag, "### " + msg);
    }
    public static void logError(String tag, String msg) {
        if (isDebug) Log.e(tag, "### " + msg);
    }

    /**
     * The Always variants write in every build type, without the "### " prefix.
     */
    public static void logInfoAlways(String tag, String msg) {
        Log.i(tag, msg);
    }
    public static void logDebugAlways(String tag, String msg) {
        Log.d(tag, msg);
    }
    public static void logWarnAlways(String tag, String msg) {
        Log.w(tag, msg);
    }
    public static void logErrorAlways(String tag, String msg) {
        Log.e(tag, msg);
    }
}
