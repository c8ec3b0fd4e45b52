/*
 * Calls the LOD chunk manager directly: tiers around an entity and skirts after tiers change, one
 * mesh per dirty key however often it is marked, and how processMeshUpdates shares its budget
 * between NEAR and MID.
 */
package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class HierarchicalChunkManagerTest {

    @Test
    void tiersFollowDistanceAndTierChangesGetSkirts() {
        class_3218 world = new class_3218(new MinecraftServer(20), new class_5321<>(new class_2960("minecraft:overworld")));
        class_1297 entity = new class_1297(world, new class_243(8, 64, 8), new class_243(16, 0, 0));
        HierarchicalChunkManager manager = new HierarchicalChunkManager();

        manager.updateChunkTiers(entity);
        // (4, 0) is exactly 4 chunks out and stays NEAR; (3, 3), about 4.24 out, is MID; (0, -17),
        // 17 out, is FAR.
        assertEquals(ChunkLODTier.NEAR, manager.getTier(new class_1923(4, 0)));
        assertEquals(ChunkLODTier.MID, manager.getTier(new class_1923(3, 3)));
        assertEquals(ChunkLODTier.FAR, manager.getTier(new class_1923(0, -17)));
        // The first update has no earlier tiers to change from, so there are no skirts yet.
        assertTrue(manager.getStats().contains(" 0 skirts"));

        entity.move();
        manager.updateChunkTiers(entity);
        // (5, 0) turning NEAR shows the entity's chunk x moving from 0 to 1, as 8 + 16 = 24 would.
        assertEquals(ChunkLODTier.NEAR, manager.getTier(new class_1923(5, 0)));
        assertTrue(manager.getStats().matches(".* [1-9]\\d* skirts.*"));
    }

    @Test
    void eachDirtyChunkIsMeshedOnce() {
        HierarchicalChunkManager manager = new HierarchicalChunkManager();
        long key = new class_1923(1, 2).method_8324();
        manager.markDirty(key, ChunkLODTier.NEAR);
        manager.markDirty(key, ChunkLODTier.NEAR);
        // Two marks of one key give one mesh, and the second call finds nothing left to mesh.
        manager.processMeshUpdates(1000);
        manager.processMeshUpdates(1000);
        assertTrue(manager.getStats().contains("Meshes: 1 total"));
    }

    @Test
    void busyNearQueueStillLeavesMidItsShare() {
        HierarchicalChunkManager manager = new HierarchicalChunkManager();
        // Copies of one chunk keep NEAR busy past its half of the budget; only the first meshes.
        for (int i = 0; i < 2_000_000; i++) {
            manager.markDirty(5L, ChunkLODTier.NEAR);
        }
        manager.markDirty(6L, ChunkLODTier.MID);
        // MID's turn comes on the second call.
        manager.processMeshUpdates(10);
        manager.processMeshUpdates(10);
        // Two meshes over two calls: key 5 once despite two million marks, and key 6 although NEAR
        // still had copies queued.
        assertTrue(manager.getStats().contains("Meshes: 2 total"));
    }
}
