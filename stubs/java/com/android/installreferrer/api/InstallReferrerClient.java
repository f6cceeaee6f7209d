// Stand-in for the Play install referrer library's InstallReferrerClient. There is no Play Store
// here: the client answers like a store install from its own settings (the static fields below,
// which a test or the start may change). The install begins at the package's first install time,
// and the setup result is delivered on the main looper as the real service connection does.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public final class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    /** The referrer string the store recorded for this install (an organic install by default). */
    public static volatile String referrer = "utm_source=google-play&utm_medium=organic";
    /** Seconds of the referrer click; 0 means no click (organic). */
    public static volatile long referrerClickTimestampSeconds;

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    /**
     * Always answers OK and never calls onInstallReferrerServiceDisconnected, unlike the library's
     * client, which can report SERVICE_UNAVAILABLE or FEATURE_NOT_SUPPORTED or lose the service.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new RemoteException("not connected");
        }
        long installBegin = 0;
        try {
            installBegin = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            // no package info: the install time stays unknown
        }
        // The instant flag is always false here, where the library reads it from the Play Store's
        // answer.
        return new ReferrerDetails(referrer, referrerClickTimestampSeconds, installBegin, false);
    }

    public void endConnection() {
        connected = false;
    }
}
