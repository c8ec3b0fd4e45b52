/*
 * Keeps one server tick count for the whole JVM in a volatile static field: advance raises and
 * returns it, getTick reads it, and reset puts it back to 0, so the first advance after a reset
 * returns 1.
 */
package com.torvirio.demoncore.optimization;

/**
 * TickThrottleSystem — the server tick counter that the chunk systems' per-tick throttles run on.
 */
public final class TickThrottleSystem {

    private TickThrottleSystem() {}

    private static volatile long tick = 0;

    /**
     * Advances the counter by one server tick and returns the new tick.
     */
    public static long advance() {
        return ++tick;
    }

    /**
     * Returns the current server tick.
     */
    public static long getTick() {
        return tick;
    }

    /**
     * Restarts the counter at 0.
     */
    public static void reset() {
        tick = 0;
    }
}
