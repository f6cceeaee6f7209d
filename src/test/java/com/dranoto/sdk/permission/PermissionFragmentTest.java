/*
 * Runs SDK init with permissions the app has not been granted. It checks that PermissionFragment
 * lists them, requests them with code 1200, and lets init continue to TermsFragment once they are
 * granted. After a denial, the screen asks again when the system allows a rationale and otherwise
 * sends the player to the app's settings page. After a pause and resume with the permission
 * granted, init goes on to the terms. setUp forgets MainActivity's own init so that the init
 * called in each test is the one that asks.
 */
package com.dranoto.sdk.permission;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.string;
import static com.dranoto.sdk.SdkTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.terms.TermsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Init with ungranted permissions, and the re-ask versus settings rule. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The grant-results array for a single denied permission, passed to
     * onRequestPermissionsResult.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        // MainActivity's own init completes at once; the test's init is the one that asks
        controller = SdkTestSupport.startMain(true);
        activity = controller.get();
        SdkTestSupport.forgetInit();
    }

    /**
     * The null second argument goes to init unchanged; the helper returns the permission screen
     * once it is on top.
     */
    private PermissionFragment init(String... permissions) {
        PangSdk.getInstance().init(activity, null, permissions);
        return awaitTop(activity, PermissionFragment.class);
    }

    /** One row per group; once the player grants them, init goes on to the terms. */
    @Test
    public void listsOneRowPerGroupAndContinuesInitWhenGranted() {
        String[] asked = {CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};
        PermissionFragment screen = init(asked);
        // Four permissions give three rows, because the fine and coarse location permissions share
        // one group.
        assertEquals(3, ((LinearLayout) screen.getView().findViewById(R.id.permissionList)).getChildCount());
        click(screen, R.id.buttonPositive);
        // The positive button starts the system permission request with code 1200.
        assertEquals(1200, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The permissions are granted on the shadow application first, so any grant check the
        // screen makes finds them granted.
        shadowOf(app).grantPermissions(asked);
        // The result is delivered by hand, and four zeros mean PERMISSION_GRANTED for each.
        screen.onRequestPermissionsResult(1200, asked, new int[]{0, 0, 0, 0});
        awaitTop(activity, TermsFragment.class);
    }

    /** A denial with a rationale allowed asks again; without one, the dialog sends the player to settings. */
    @Test
    public void denialAsksAgainOrSendsToSettingsAndResumesWhenGranted() {
        PermissionFragment screen = init(CAMERA);
        // With a rationale allowed, the denial dialog's button reads request_permission and starts
        // the 1200 request again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        screen.onRequestPermissionsResult(1200, new String[]{CAMERA}, DENIED);
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(ask, R.string.request_permission), text(ask, R.id.buttonPositive));
        click(ask, R.id.buttonPositive);
        assertEquals(1200, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Without a rationale, the dialog offers go_settings instead, and its button opens the
        // application details settings screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        screen.onRequestPermissionsResult(1200, new String[]{CAMERA}, DENIED);
        MessageDialogFragment settings = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(settings, R.string.go_settings), text(settings, R.id.buttonPositive));
        click(settings, R.id.buttonPositive);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getAction().endsWith("APPLICATION_DETAILS_SETTINGS"));

        shadowOf(app).grantPermissions(CAMERA);
        // Pausing and resuming stands for the return from settings; with CAMERA now granted, init
        // moves on to the terms.
        controller.pause().resume();
        awaitTop(activity, TermsFragment.class);
    }
}
