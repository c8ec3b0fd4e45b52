/*
 * Pins the bounds of fromDistance, where a distance equal to a bound stays in the nearer tier, and
 * samples the tick cadence of MID and FAR.
 */
package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkLODTierTest {

    @Test
    void distanceBoundsAreInclusive() {
        assertEquals(ChunkLODTier.NEAR, ChunkLODTier.fromDistance(4, 4, 16));
        // 4.01 lies just past the NEAR bound of 4; 16.01 below lies just past the MID bound of 16.
        assertEquals(ChunkLODTier.MID, ChunkLODTier.fromDistance(4.01, 4, 16));
        assertEquals(ChunkLODTier.MID, ChunkLODTier.fromDistance(16, 4, 16));
        assertEquals(ChunkLODTier.FAR, ChunkLODTier.fromDistance(16.01, 4, 16));
    }

    @Test
    void midAndFarUpdateOnTheirCadence() {
        assertTrue(ChunkLODTier.MID.shouldUpdateThisTick(2));
        assertFalse(ChunkLODTier.MID.shouldUpdateThisTick(3));
        assertTrue(ChunkLODTier.FAR.shouldUpdateThisTick(8));
        assertFalse(ChunkLODTier.FAR.shouldUpdateThisTick(6));
    }
}
