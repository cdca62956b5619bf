/*
 * Polling wait for tests. Every 5 ms it drains the Robolectric main looper, then checks the
 * condition, and fails with the given description once about 15 seconds have passed.
 */
package com.solvodor.iwds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for what other threads do, running the main looper meanwhile.
 */
public final class Await {

    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs posted main-thread callbacks, which may be what sets the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
