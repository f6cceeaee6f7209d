/*
 * Registers InAppBillingService with Robolectric's package manager and application shadows so that
 * code binding to the Play Store billing action reaches it, then lets a test drive the buy screen
 * that a purchase launched. Tests call install before anything binds, and call playBuyScreen after
 * GooglePurchaseActivity has sent its intent sender request. The screen's result goes back through
 * onActivityResult with the request code of that launch.
 */
package com.dranoto.sdk.billing.playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test and start support for the Play Store billing stand-in under Robolectric: registers it as
 * the Play Store's billing service, and plays the buy screen a purchase activity launched.
 */
public final class PlayBilling {
    private PlayBilling() {}

    /** Makes the stand-in resolvable and bindable under the Play Store's billing action; a fresh service each call. */
    public static void install(Application app) {
        // Registering under the Play Store package name lets both the resolve lookup and the
        // package-restricted bind intent below match this component.
        ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(InAppBillingService.ACTION));
        Intent bind = new Intent(InAppBillingService.ACTION).setPackage("com.android.vending");
        // Robolectric hands this binder to any bindService call whose intent equals bind, so the
        // caller must use the same action and package. Each install sets up a new service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }

    /**
     * When the activity has launched the buy intent, runs the buy screen it started and hands the
     * screen's result back to the activity, as the system does. Returns false while nothing was launched.
     */
    public static boolean playBuyScreen(GooglePurchaseActivity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) return false;
        // The buy screen's intent is read from the application's queue of started activities, and
        // reading it removes it from that queue.
        Intent screenIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(InAppBillingService.BuyScreen.class, screenIntent).setup().get();
        // The result code and data the screen set during setup are forwarded with the request code
        // of the activity's last launch, as the system would deliver them.
        activity.onActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return true;
    }
}
