/*
 * Offers one reset step for when the server stops, which clears EmergencyChunkProtection's state
 * so a later start begins without old entries.
 */
package com.torvirio.demoncore.event;

import com.torvirio.demoncore.chunk.EmergencyChunkProtection;

/**
 * OptimizationEventHandler — state that the server's events build up.
 */
public final class OptimizationEventHandler {

    private OptimizationEventHandler() {}

    /**
     * Clears the chunk loading protection state when the server stops.
     */
    public static void reset() {
        EmergencyChunkProtection.reset();
    }
}
