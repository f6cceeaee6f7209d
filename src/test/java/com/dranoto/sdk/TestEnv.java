/*
 * Polls for results of work that finishes on background threads but is delivered through the main
 * looper, which Robolectric runs only when asked. await() alternates idling that looper with 10 ms
 * sleeps until a condition holds or 10 seconds pass; settle() does the same for a fixed 300 ms
 * when there is no condition to wait for.
 */
package com.dranoto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until a condition holds (requests run on background threads). */
public final class TestEnv {
    private TestEnv() {}

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check applies anything posted since the last round, so the
            // condition sees fresh results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that first holds in the
            // last round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background requests and main looper work settle for a moment. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
