/*
 * Checks and requests runtime permissions on top of PermissionHelper. requestPermissions uses
 * findUngranted to choose between answering at once and showing PermissionFragment with both the
 * full and the ungranted lists, and that fragment later calls findUngranted and allGranted for its
 * retries.
 */
package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.fragment.SdkFragment;

import java.util.ArrayList;

final class RuntimePermissionChecker extends PermissionHelper {

    @Override
    final String[] findUngranted(@NonNull Activity activity, @NonNull String... permissions) {
        // Below API 23 nothing is requested at runtime, so null here and true in allGranted both
        // make every permission count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        ArrayList<String> ungranted = new ArrayList<>();

        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }

        // Null, not an empty array, signals that nothing is missing, and callers test for null.
        if (ungranted.size() == 0) {
            return null;
        }

        return ungranted.toArray(new String[ungranted.size()]);
    }

    @Override
    final boolean allGranted(@NonNull Activity activity, @NonNull String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void requestPermissions(@NonNull final Activity activity, @NonNull final SdkFragment.ResultCallback callback, @NonNull String... permissions) {
        final String[] ungranted = findUngranted(activity, permissions);

        // With nothing missing, the callback runs at once on the calling thread and no screen is
        // shown.
        if (ungranted == null) {
            // All permissions granted
            callback.onResult(Activity.RESULT_OK);
            return;
        }

        // These keys must match the ones PermissionFragment reads; the callback is attached before
        // showing so the fragment can report its result.
        final Bundle args = new Bundle();
        args.putStringArray("extra_all_permissions", permissions);
        args.putStringArray("extra_request_permissions", ungranted);
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SdkFragment fragment = FragmentHelper.instantiate(activity, PermissionFragment.class);
                fragment.resultCallback = callback;
                fragment.showWithArguments(activity, args);
            }
        });
    }

}
