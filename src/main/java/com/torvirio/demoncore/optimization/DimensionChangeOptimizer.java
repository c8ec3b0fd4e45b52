/*
 * On a dimension change, logs it and resets the render budget and SilentChunkTracker, whose
 * generation bump keeps meshes from the old dimension out of the cache.
 */
package com.torvirio.demoncore.optimization;

import com.torvirio.demoncore.DemonCore;

/**
 * DimensionChangeOptimizer — drops the client state that belongs to the dimension left.
 */
public final class DimensionChangeOptimizer {

    private DimensionChangeOptimizer() {}

    /**
     * Called when the client's world changes dimension, before the caches are cleared.
     */
    public static void onDimensionChange(String from, String to) {
        DemonCore.LOGGER.info("Dimension changed: {} -> {}", from, to);
        ChunkRenderBudgetSystem.reset();
        SilentChunkTracker.reset();
    }
}
