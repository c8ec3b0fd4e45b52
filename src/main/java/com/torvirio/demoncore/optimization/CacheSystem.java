/*
 * Wraps GeometryCache with a capacity check. autoTrimIfNeeded drops the oldest meshes until the
 * count fits GpuRamBalancer's current capacity, so a lower capacity from evaluate only takes
 * effect when this runs.
 */
package com.torvirio.demoncore.optimization;

/**
 * CacheSystem — keeps the client's chunk mesh cache within the capacity GpuRamBalancer sets.
 */
public final class CacheSystem {

    private CacheSystem() {}

    /**
     * Drops the oldest meshes while more are cached than the capacity allows.
     */
    public static void autoTrimIfNeeded() {
        while (GeometryCache.size() > GpuRamBalancer.getCapacity()) {
            GeometryCache.dropOldest();
        }
    }

    /**
     * Number of cached chunk meshes.
     */
    public static int chunkSize() {
        return GeometryCache.size();
    }

    /**
     * Empties the caches.
     */
    public static void clearAll() {
        GeometryCache.clear();
    }
}
