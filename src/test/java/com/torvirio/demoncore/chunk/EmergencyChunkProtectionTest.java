/*
 * Drives the static emergency protection with synthetic TPS and MSPT samples at chosen ticks: when
 * a halt starts and ends, how a struggling server lengthens it, how a per-UUID throttle climbs and
 * falls, and the budget multiplier per load band. The state is static, hence the reset around
 * every test, and AsyncChunkLoaderTest reuses sample to force a halt.
 */
package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmergencyChunkProtectionTest {

    @BeforeEach
    @AfterEach
    void reset() {
        EmergencyChunkProtection.reset();
    }

    /** One sample every 5 ticks from first to last, inclusive. */
    static void sample(long first, long last, double tps, double mspt) {
        for (long tick = first; tick <= last; tick += 5) {
            EmergencyChunkProtection.samplePerformance(tick, tps, mspt);
        }
    }

    @Test
    void haltHoldsItsMinimumThenRecovers() {
        // Three bad samples, at ticks 5, 10 and 15, do not halt; the fourth, at tick 20, does.
        sample(5, 15, 5, 200);
        assertFalse(EmergencyChunkProtection.isEmergencyHalt());
        sample(20, 20, 5, 200);
        assertTrue(EmergencyChunkProtection.isEmergencyHalt());
        // While halted, loading is refused and the budget multiplier is 0.
        assertFalse(EmergencyChunkProtection.allowChunkLoading(UUID.randomUUID(), 0, 20));
        assertEquals(0.0, EmergencyChunkProtection.getChunkBudgetMultiplier());

        // Healthy again, but the halt lasts 100 ticks from tick 20.
        sample(25, 120, 20, 10);
        // At tick 120, exactly 100 ticks in, the halt still holds; only the sample at 125 ends it.
        assertTrue(EmergencyChunkProtection.isEmergencyHalt());
        sample(125, 125, 20, 10);
        assertFalse(EmergencyChunkProtection.isEmergencyHalt());
    }

    @Test
    void haltIsExtendedWhileTheServerStruggles() {
        sample(5, 20, 5, 200);
        // TPS 16 at 50 MSPT does not end the halt but lengthens it.
        sample(25, 125, 16, 50);
        // The check at tick 125 extended the halt to 140 ticks from tick 20.
        sample(130, 160, 20, 10);
        // 20 + 140 = 160: still halted at tick 160, released at 165.
        assertTrue(EmergencyChunkProtection.isEmergencyHalt());
        sample(165, 165, 20, 10);
        assertFalse(EmergencyChunkProtection.isEmergencyHalt());
    }

    @Test
    void throttleRisesUnderLoadAndGatesByTick() {
        sample(5, 50, 14, 50);
        UUID fast = UUID.randomUUID();
        UUID slow = UUID.randomUUID();
        int[] levelAfterCall = new int[22];
        // One call per tick from 101 to 121 with 150 as the second argument; levelAfterCall[n]
        // holds the level after the nth call.
        for (int call = 1; call <= 21; call++) {
            EmergencyChunkProtection.allowChunkLoading(fast, 150, 100 + call);
            levelAfterCall[call] = EmergencyChunkProtection.getThrottleLevel(fast);
        }
        assertEquals(0, levelAfterCall[5]);
        assertEquals(1, levelAfterCall[6]);
        assertEquals(2, levelAfterCall[11]);
        assertEquals(3, levelAfterCall[21]);

        // At level 3 a load at tick 128 passes, and one four ticks later at 132 is refused.
        assertTrue(EmergencyChunkProtection.allowChunkLoading(fast, 150, 128));
        assertFalse(EmergencyChunkProtection.allowChunkLoading(fast, 150, 132));
        // Levels are kept per UUID: a new UUID with 50 passes and stays at level 0.
        assertTrue(EmergencyChunkProtection.allowChunkLoading(slow, 50, 133));
        assertEquals(0, EmergencyChunkProtection.getThrottleLevel(slow));

        // Healthy again and checked every tick: one level drops per 61 ticks after the last load.
        sample(135, 180, 20, 10);
        for (long tick = 181; tick <= 314; tick++) {
            EmergencyChunkProtection.allowChunkLoading(fast, 150, tick);
        }
        assertEquals(1, EmergencyChunkProtection.getThrottleLevel(fast));
    }

    @Test
    void budgetMultiplierFollowsEachBand() {
        // Each band gets ten samples, ticks 5 to 50, 55 to 100 and 105 to 150, before its
        // multiplier is read.
        sample(5, 50, 20, 10);
        assertEquals(1.0, EmergencyChunkProtection.getChunkBudgetMultiplier(), 1e-9);
        sample(55, 100, 16.5, 40);
        assertEquals(0.7, EmergencyChunkProtection.getChunkBudgetMultiplier(), 1e-9);
        sample(105, 150, 12.5, 50);
        assertEquals(0.25, EmergencyChunkProtection.getChunkBudgetMultiplier(), 1e-9);
    }
}
