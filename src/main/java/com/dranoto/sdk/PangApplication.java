/*
 * Holds the process-wide Application and tracks which activity is currently in the foreground.
 * setApplication takes effect only once: on pre-Lollipop devices it updates the security provider
 * and initialises a TLSv1.2 SSLContext, then initialises LifecycleManager and registers activity
 * callbacks. The resume callback records the resumed activity's component and hands any pending
 * notification payload stored in PangSdk settings to an activity that implements
 * OnNotificationEventListener. The destroy callback clears the recorded component when an activity
 * of the same class goes away.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.dranoto.sdk.fcm.OnNotificationEventListener;
import com.dranoto.sdk.util.LifecycleManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class PangApplication {
    private static Application application;

    public static void setApplication(Application application) {
        // Later calls are ignored, so the first Application passed in is kept for the process and
        // the callbacks are registered at most once.
        if (PangApplication.application != null) {
            return;
        }
        PangApplication.application = application;
        // Below API 21 the Play Services provider is installed before TLS 1.2 is requested; any of
        // the four caught failures is only printed and setup continues with LifecycleManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(application);
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException
                    | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }
        LifecycleManager.init(application);
        // If registration throws, the exception is swallowed and getCurrentComponentName keeps
        // returning null because nothing ever sets it.
        try {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public final void onActivityResumed(final Activity activity) {
                    // Recorded before the notification check, so the component reflects this
                    // activity even if delivering the payload fails.
                    currentComponentName = activity.getComponentName();
                    // notification event check
                    PangSdk.getInstance();
                    String notiData = PangSdk.getSettings().prefs.getString("extra_notification_event", null);
                    // Only an activity implementing the listener consumes the payload; otherwise
                    // the stored value stays for a later resumed activity that does.
                    if (notiData != null && activity instanceof OnNotificationEventListener) {
                        PangSdk.getInstance();
                        // The stored value is reset before the listener runs, so the same payload
                        // is not handed over again on the next resume.
                        PangSdk.getSettings().setExtraNotificationEvent(null);
                        ((OnNotificationEventListener) activity).onReceiveNotificationData(notiData);
                    }
                }

                @Override
                public final void onActivityDestroyed(final Activity activity) {
                    // Nothing is tracked yet, e.g. before any resume or after an earlier destroy
                    // already cleared it.
                    if (currentComponentName == null) {
                        return;
                    }

                    // Compares class names only: destroying an activity of another class leaves
                    // the record, while destroying any instance of the recorded class clears it,
                    // even if a newer instance of that class is the one resumed.
                    if (activity.getComponentName().getClassName().equals(currentComponentName.getClassName())) {
                        currentComponentName = null;
                    }
                }

                @Override
                public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // no-op
                }

                @Override
                public final void onActivityStarted(Activity activity) {
                    // no-op
                }

                @Override
                public final void onActivityPaused(Activity activity) {
                    // no-op
                }

                @Override
                public final void onActivityStopped(Activity activity) {
                    // no-op
                }

                @Override
                public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    // no-op
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Written by the lifecycle callbacks on the main thread and read through
     * getCurrentComponentName; volatile makes the latest write visible to readers on other
     * threads.
     */
    static volatile ComponentName currentComponentName;

    public static ComponentName getCurrentComponentName() {
        return currentComponentName;
    }
}
