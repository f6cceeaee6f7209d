/*
 * Static helpers for the SDK: opening the app's system settings page, hashing signing
 * certificates, fetching the advertising id off the calling thread, classifying the store from the
 * package name, resolving resources by name and reading the host app's BuildConfig by reflection.
 * The nested classes don't depend on each other, and only BuildInfoLoader keeps state, a one-time
 * cache.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranoto.sdk.PangApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;

public final class AppUtils {
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-activity context start this, and NO_HISTORY plus
        // EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Returns the Base64 SHA digest of the signing certificate, or "" on any failure. Each
     * signature overwrites hashKey, so with several only the last one's hash comes back.
     * Base64.DEFAULT adds a trailing newline.
     */
    public static String getSignatureHash(Context context) {
        String hashKey = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashKey;
    }

    public interface AdvertisingIdCallback {
        void onAdvertisingIdReceived(String adid);
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on the AsyncTask pool. The callback fires on that
     * background thread, with null when one of the caught Play Services or IO errors occurs.
     */
    public static void fetchAdvertisingId(final AdvertisingIdCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(PangApplication.getApplication());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }

                String advertisingId = null;
                if (info != null) {
                    advertisingId = info.getId();
                }

                callback.onAdvertisingIdReceived(advertisingId);
            }
        });
    }

    public static final class StoreUtils {
        public static final int STORE_ERROR = 0;
        public static final int STORE_GOOGLE = 1;
        public static final int STORE_ONE = 2;

        /**
         * Only the last dot-separated segment is checked by prefix, e.g. "com.game.google" gives
         * STORE_GOOGLE and "com.game.onestore_kr" gives STORE_ONE. With no dot, lastIndexOf
         * returns -1, so the check starts at 0 and covers the whole name.
         */
        public static int getStoreType(String packageName) {
            String NAME = "Utils";
            int lastSegmentStart = packageName.lastIndexOf(".") + 1;
            if (packageName.startsWith("google", lastSegmentStart)) {
                Logger.logInfo(NAME, " 플레이스토어 패키지명");
                return STORE_GOOGLE;
            } else if (packageName.startsWith("onestore", lastSegmentStart)) {
                Logger.logInfo(NAME, "원스토어 패키지명");
                return STORE_ONE;
            }
            Logger.logErrorAlways(NAME, "패키지명이 잘못됨");
            return STORE_ERROR;
        }

        public static String getInstallerPackage(Context context) {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Null or empty when the package manager has no installer recorded, replaced by the
            // fixed marker.
            if (!TextUtils.isEmpty(installer)) {
                return installer;
            }
            return "UNKNOWN_INSTALLER";
        }
    }

    public static final class ResourceUtils {
        /**
         * A null context falls back to the application. The method returns 0 when there is no
         * context, no resources or no such entry, and logs each case.
         */
        public static int getResourceId(Context context, String type, String name) {
            if (context == null) {
                context = PangApplication.getApplication();
                if (context == null) {
                    Logger.logErrorAlways("PangSDK", "PangApplication is null");
                    return 0;
                }
            }

            String packageName = context.getPackageName();
            Resources r = context.getResources();

            if (r == null) {
                Logger.logErrorAlways("PangSDK", "resource load fail.");
                return 0;
            }

            int resId = r.getIdentifier(name, type, packageName);
            if (resId == 0) {
                Logger.logErrorAlways("PangSDK", "missing '" + name + "' key in xml.");
            }

            return resId;
        }

        public static String getString(Context context, String name) {
            int resId = getResourceId(context, "string", name);
            // a null context was resolved to the application inside getResourceId
            return resId == 0 ? null : (context != null ? context : PangApplication.getApplication()).getString(resId);
        }
    }

    public final static class BuildInfoLoader {
        public final static class BuildInfo {
            public String buildType;
            public boolean debuggable;
        }

        private static volatile boolean loaded = false;
        private static volatile BuildInfo cachedInfo = null;

        /**
         * The result is cached after the first call, null included, so a failure is never retried.
         * loaded is written after cachedInfo, so a thread that sees loaded true also sees the
         * cached value.
         */
        public static BuildInfo load(final Context context) {
            if (loaded) {
                return cachedInfo;
            }
            BuildInfo buildInfo = null;

            try {
                // The class is looked up under the runtime package name. If it isn't found, null
                // is cached. If a field lookup fails after this point, a BuildInfo with default
                // values is cached instead.
                final Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
                buildInfo = new BuildInfo();
                final Field buildTypeField = buildConfigClass.getField("BUILD_TYPE");
                buildInfo.buildType = (String) buildTypeField.get(null);
                final Field debugField = buildConfigClass.getField("DEBUG");
                buildInfo.debuggable = debugField.getBoolean(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            cachedInfo = buildInfo;
            loaded = true;

            return buildInfo;
        }
    }
}
