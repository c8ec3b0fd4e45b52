/*
 * evaluate turns current heap use into a mesh cache capacity. The value sits in a volatile field
 * so readers on other threads see the latest one, and it changes only when evaluate runs.
 */
package com.torvirio.demoncore.optimization;

/**
 * GpuRamBalancer — sizes the chunk mesh cache from how much of the JVM heap is in use.
 */
public final class GpuRamBalancer {

    private GpuRamBalancer() {}

    private static final int FULL_CAPACITY = 256;
    private static final int MIN_CAPACITY = 16;
    /** Below this share of the heap in use the capacity is full. */
    private static final double LOW_USE = 0.5;
    /** At or above this share the capacity is at its floor. */
    private static final double HIGH_USE = 0.9;

    private static volatile int capacity = FULL_CAPACITY;

    /**
     * Reads the heap in use and sets the capacity: full below half the heap, then shrinking in
     * proportion to the floor at 90%.
     */
    public static void evaluate() {
        Runtime runtime = Runtime.getRuntime();
        double used = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
        // Example: with 70% in use the share is (0.9 − 0.7) / 0.4 = 0.5, so the capacity is 16 +
        // 240·0.5 = 136. At 50% or less it is 256, and at 90% or more it is 16.
        double share = Math.max(0.0, Math.min(1.0, (HIGH_USE - used) / (HIGH_USE - LOW_USE)));
        capacity = (int) (MIN_CAPACITY + (FULL_CAPACITY - MIN_CAPACITY) * share);
    }

    /**
     * Number of chunk meshes the cache may hold.
     */
    public static int getCapacity() {
        return capacity;
    }
}
