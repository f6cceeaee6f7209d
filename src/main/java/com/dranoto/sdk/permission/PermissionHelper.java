/*
 * Base permission helper whose methods do nothing: requestPermissions neither requests nor calls
 * the callback, findUngranted returns null and allGranted returns false. Holder creates one
 * RuntimePermissionChecker when the class loads, and getInstance always returns it.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.ApiBase;

public class PermissionHelper extends ApiBase {

    PermissionHelper() {

    }

    public void requestPermissions(@NonNull final Activity activity, @NonNull final SdkFragment.ResultCallback callback, @NonNull final String... permissions) {

    }

    String[] findUngranted(@NonNull Activity activity, @NonNull String... permissions) {
        return null;
    }

    boolean allGranted(@NonNull Activity activity, @NonNull String... permissions) {
        return false;
    }

    public static final class Holder {

        private static final PermissionHelper instance;

        static {
            instance = new RuntimePermissionChecker();
        }

        public static PermissionHelper getInstance() {
            return instance;
        }

    }
}
