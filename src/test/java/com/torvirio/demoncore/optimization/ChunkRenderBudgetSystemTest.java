/*
 * Tests the per-frame chunk render budget with a camera in chunk (0, 0) moving toward +z: chunks
 * ahead spend the budget, after which a neighbouring chunk still renders and one behind is
 * deferred, while vulcanMode sets the budget and still renders the chunk behind.
 */
package com.torvirio.demoncore.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirio.demoncore.TestGame;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChunkRenderBudgetSystemTest {

    @BeforeEach
    void cameraAtChunkZeroFacingSouth() {
        class_310 client = class_310.method_1551();
        client.field_1687 = new class_638(new class_5321<>(new class_2960("minecraft:overworld")));
        client.cameraEntity = new class_1297(client.field_1687, new class_243(8, 64, 8), new class_243(0, 0, 1));
        // Resets the static counters so each test starts with the whole budget and no deferred
        // chunks.
        ChunkRenderBudgetSystem.reset();
    }

    @AfterEach
    void defaults() throws Exception {
        TestGame.loadConfig();
    }

    /** Renders chunks ahead of the camera until the budget is spent. */
    private static void spendBudget() {
        // Starts at z = 2, ahead of the camera and clear of its own chunk and the next one; every
        // chunk within the budget must pass.
        for (int z = 2; z < 2 + ChunkRenderBudgetSystem.getActiveBudget(); z++) {
            assertTrue(ChunkRenderBudgetSystem.shouldRenderChunk(new class_1923(0, z)));
        }
    }

    @Test
    void overBudgetNearbyStillRendersAndBehindIsDeferred() {
        ChunkRenderBudgetSystem.onFrameStart(1);
        spendBudget();
        // (1, 0) borders the camera's chunk and renders though the budget is spent.
        assertTrue(ChunkRenderBudgetSystem.shouldRenderChunk(new class_1923(1, 0)));
        class_1923 behind = new class_1923(0, -3);
        // (0, -3) is three chunks behind a camera heading toward +z, so it is refused and counted
        // as deferred.
        assertFalse(ChunkRenderBudgetSystem.shouldRenderChunk(behind));
        assertTrue(ChunkRenderBudgetSystem.isChunkDeferred(behind));
        assertEquals(1, ChunkRenderBudgetSystem.getDeferredThisFrame());
    }

    @Test
    void vulcanModeTakesTheWholeViewDistance() throws Exception {
        TestGame.loadConfig("vulcanMode=true");
        ChunkRenderBudgetSystem.onFrameStart(1);
        // With vulcanMode on, the budget is 12, and a chunk behind still renders once that is
        // spent.
        assertEquals(12, ChunkRenderBudgetSystem.getActiveBudget());
        spendBudget();
        assertTrue(ChunkRenderBudgetSystem.shouldRenderChunk(new class_1923(0, -3)));
    }
}
