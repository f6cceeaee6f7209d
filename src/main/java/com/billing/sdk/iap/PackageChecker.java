/*
 * Reports whether the service app is present by asking the package manager for its package info; a
 * failed lookup means it is not installed.
 */
package com.billing.sdk.iap;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the ONE store service app, which hosts the billing service, is installed.
 */
public final class PackageChecker {
    static final String SERVICE_PACKAGE = "com.skt.skaf.OA00018282";

    public static boolean isValid(Context context) {
        try {
            // Flags 0: only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
