/*
 * Polls a condition while advancing the main looper's clock, failing once about 15 seconds of
 * wall-clock time have passed.
 */
package com.solberex.gasolineras;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper and the background AsyncTasks run until a condition holds.
 */
public final class Esperar {
    private Esperar() {
    }

    public static void hasta(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round advances the looper 100 ms, so posted and delayed main-thread work runs
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("condition not reached");
            SystemClock.sleep(0);
            try {
                // The real pause gives background threads time to finish between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
