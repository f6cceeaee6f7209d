/*
 * Puts the SDK and its surroundings into a known state before each Robolectric test, starts
 * MainActivity, and observes what the SDK sends to Unity or shows on screen. reset() must run
 * first in every test, because the init state, preferences, server requests and
 * UnityPlayer.messages are static and would otherwise carry over from the previous test. The
 * readers of Unity messages take the same lock that reset() clears under. The waiting helpers rely
 * on TestEnv to pump the main looper while background requests finish. exits() turns System.exit
 * into an exception so code paths that quit the process can be tested.
 */
package com.dranoto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.widget.TextView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.stubs.server.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/**
 * Test helper for the start jobs: the SDK keeps process-wide state (init state, preferences) that
 * outlives a Robolectric test, so each test starts from reset().
 */
public final class SdkTestSupport {
    private SdkTestSupport() {}

    /** No init done, nothing stored, no Unity messages, a fresh server; the manifest's permissions granted as at install. */
    public static void reset() {
        // The server object is shared across tests, so it is cleared before anything else runs;
        // requests(...) then lists only this test's calls.
        SdkServer.shared().clear();
        forgetInit();
        // commit() writes synchronously, unlike apply(), so the very next read in the test already
        // sees empty preferences.
        Preferences.PreferencesHolder.getInstance().prefs.edit().clear().commit();
        // Synchronized on the list itself, the same monitor unity() and unityArg() use, so the
        // clear cannot interleave with their reads.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // Only these two are granted here; a test that needs any other permission must grant it
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Resets only the init state, leaving preferences and the server as they are, so a test can
     * run init again partway through.
     */
    public static void forgetInit() {
        PangSdk.getInstance().state = PangSdk.stateNone;
    }

    public static ActivityController<MainActivity> startMain() {
        return startMain(false);
    }

    /** With initialized, MainActivity's init completes at once (as after an earlier init), so no start screen shows. */
    public static ActivityController<MainActivity> startMain(boolean initialized) {
        // The state must be set before setup() takes the activity through its creation; setting it
        // afterward would be too late, and the start screen would already be showing.
        if (initialized) PangSdk.getInstance().state = PangSdk.stateCompleted;
        // setup() drives the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static MainActivity startInitialized() {
        return startMain(true).get();
    }

    /**
     * True only for this exact message, argument included; the message stays in the list.
     */
    public static boolean unity(String message) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.contains(message);
        }
    }

    /** Waits for the message to Unity with this method, takes it out and returns its argument. */
    public static String unityArg(String method) {
        // The prefix ends with the opening parenthesis, so asking for PayResult does not match a
        // method whose name merely starts with PayResult.
        String prefix = "__SingletonGlobal__." + method + "(";
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand the argument back.
        String[] found = new String[1];
        TestEnv.await(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        // The loop returns right after removing, so iteration never continues over
                        // the changed list; removal means a second call waits for the next message
                        // of the same method.
                        UnityPlayer.messages.remove(m);
                        // The argument is everything between the prefix and the last character:
                        // for __SingletonGlobal__.PayResult(6) this gives 6.
                        found[0] = m.substring(prefix.length(), m.length() - 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The SDK screen on top of the activity's back stack, or null. */
    public static SdkFragment top(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // Pending commits run first, so a screen added just before this call is already counted in
        // the back stack.
        fm.executePendingTransactions();
        int n = fm.getBackStackEntryCount();
        // Looks the fragment up by the newest back stack entry's name used as a tag, so it finds a
        // screen only if it was added under the same string for both; the cast fails for a
        // fragment that is not an SdkFragment.
        return n == 0 ? null : (SdkFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
    }

    /** Waits until the top screen is exactly of this class and shows its view. */
    public static <T extends SdkFragment> T awaitTop(Activity activity, Class<T> type) {
        // getClass() == type, not isInstance, so a subclass of the requested screen does not
        // count; a non-null view means the screen has created its layout.
        TestEnv.await(() -> top(activity) != null && top(activity).getClass() == type && top(activity).getView() != null);
        return type.cast(top(activity));
    }

    public static void click(SdkFragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // The settle gives whatever the click started 300 ms to run and post its results before
        // the test checks them.
        TestEnv.settle();
    }

    /** A string in the screen's language (the SDK's, not the device's). */
    public static String string(SdkFragment screen, int res) {
        return screen.getHostContext().getString(res);
    }

    public static String text(SdkFragment screen, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** Runs the action and tells whether it asked the JVM to exit; the exit itself is stopped. */
    public static boolean exits(Runnable action) {
        boolean[] exited = {false};
        SecurityManager previous = System.getSecurityManager();
        // The replacement permits everything, so the action runs as before; only checkExit
        // changes, turning System.exit into a SecurityException that unwinds the action.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            if (!exited[0]) throw e;
        } finally {
            // The previous manager is restored even when the action throws, so later code runs
            // without the interception.
            System.setSecurityManager(previous);
        }
        return exited[0];
    }
}
