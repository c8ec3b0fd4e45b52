/*
 * Adds up the collection time reported by every collector bean on each call and compares it with
 * the previous sum. A rise of more than 50 ms counts as one stutter and is kept as the last pause.
 * The measured time covers all collections since the last sample, so several short pauses within
 * one tick can add up to a stutter.
 */
package com.torvirio.demoncore.optimization;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.config.DemonCoreConfig;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * GCStutterGuard — counts garbage collection pauses longer than a frame.
 */
public final class GCStutterGuard {

    private GCStutterGuard() {}

    /** Collection time between two samples above this counts as a stutter. */
    private static final long STUTTER_MS = 50;

    private static long lastTotalGcMs = -1;
    private static int stutterCount = 0;
    private static long lastPauseMs = 0;

    /**
     * Reads the collectors' total time; called once a client tick.
     */
    public static void sample() {
        long totalGcMs = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // -1 means the collector does not report its time.
            totalGcMs += Math.max(0, gc.getCollectionTime());
        }
        // The first sample only sets the baseline.
        if (lastTotalGcMs >= 0 && totalGcMs - lastTotalGcMs > STUTTER_MS) {
            stutterCount++;
            // Example: totals of 1200 and then 1275 ms give a 75 ms stutter, while 1240 ms would
            // not count.
            lastPauseMs = totalGcMs - lastTotalGcMs;
            if (DemonCoreConfig.isDebug()) {
                DemonCore.LOGGER.debug("GC stutter #{}: {} ms of collection since the last tick", stutterCount, lastPauseMs);
            }
        }
        lastTotalGcMs = totalGcMs;
    }

    /**
     * Number of stutters seen.
     */
    public static int getStutterCount() {
        return stutterCount;
    }

    /**
     * Collection time of the last stutter, in ms.
     */
    public static long getLastPauseMs() {
        return lastPauseMs;
    }
}
