/*
 * The two hooks must bracket each tick. The start hook updates the interval average from the
 * previous start and records the time; the end hook measures from that recorded start. Both
 * averages use the same smoothing, and a zero average means there is no sample yet.
 */
package com.torvirio.demoncore.optimization;

/**
 * PerformanceMonitor — measures server ticks: milliseconds per tick (MSPT) from each tick's start
 * to its end, and ticks per second (TPS) from the time between tick starts. Both are smoothed.
 */
public final class PerformanceMonitor {

    private PerformanceMonitor() {}

    private static final double MAX_TPS = 20.0;
    /** Weight of the newest tick in the moving averages. */
    private static final double SMOOTHING = 0.2;

    private static long tickStartNs = 0;
    private static double avgIntervalMs = 0;
    private static double avgTickMs = 0;

    /**
     * Called at the start of every server tick.
     */
    public static void onServerTickStart() {
        long now = System.nanoTime();
        if (tickStartNs != 0) {
            // The first start after a reset has no earlier start to measure from, so it only
            // records the time.
            avgIntervalMs = smooth(avgIntervalMs, (now - tickStartNs) / 1_000_000.0);
        }
        tickStartNs = now;
    }

    /**
     * Called at the end of every server tick.
     */
    public static void onServerTickEnd() {
        // An end without a start since reset is not a tick.
        if (tickStartNs == 0) return;
        avgTickMs = smooth(avgTickMs, (System.nanoTime() - tickStartNs) / 1_000_000.0);
    }

    private static double smooth(double average, double sample) {
        // Example: an average of 50 ms and a 60 ms sample give 50 + 10·0.2 = 52 ms.
        return average == 0 ? sample : average + (sample - average) * SMOOTHING;
    }

    /**
     * Ticks per second, at most 20; 20 until two ticks have started.
     */
    public static double getTps() {
        // Example: a 60 ms average interval gives 16.7 TPS, while 40 ms would give 25, capped at
        // 20.
        return avgIntervalMs > 0 ? Math.min(MAX_TPS, 1000.0 / avgIntervalMs) : MAX_TPS;
    }

    /**
     * Average milliseconds a tick takes.
     */
    public static double getMspt() {
        return avgTickMs;
    }

    /**
     * Forgets every measurement.
     */
    public static void reset() {
        tickStartNs = 0;
        avgIntervalMs = 0;
        avgTickMs = 0;
    }
}
