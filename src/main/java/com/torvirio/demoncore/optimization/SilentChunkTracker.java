/*
 * tick watches the camera's chunk key. Only when the key changes does it read one cube of blocks
 * below the camera into a solid-or-air byte array, on the calling thread, and hand it to
 * CPUMeshOptimizer for async meshing at the MID tier. The finished mesh goes into GeometryCache
 * under that chunk key, unless reset ran in the meantime, which the generation check catches.
 * Moving up or down within the same chunk does not trigger a new read.
 */
package com.torvirio.demoncore.optimization;

import com.torvirio.demoncore.chunk.CPUMeshOptimizer;
import com.torvirio.demoncore.chunk.ChunkLODTier;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * SilentChunkTracker — meshes the chunk section under the camera in the background whenever the
 * camera enters another chunk, and keeps the mesh in GeometryCache. Nothing is shown or loaded.
 */
public final class SilentChunkTracker {

    private SilentChunkTracker() {}

    /**
     * Edge length of the cube that is read; chunk coordinates are multiplied by it to get the
     * block origin.
     */
    private static final int SIZE = ChunkLODTier.MID.getSize();
    private static final CPUMeshOptimizer MESHER = new CPUMeshOptimizer();

    /** Chunk key of the camera's last chunk; null before the first or after reset. */
    private static Long lastChunkKey = null;
    /** Bumped by reset, so a mesh started before it is not cached after it. */
    private static volatile int generation = 0;

    /**
     * Called once a client tick.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return;
        class_1297 camera = mc.method_1560();
        if (camera == null) return;

        class_1923 chunk = new class_1923(camera.method_24515());
        long key = chunk.method_8324();
        // The Long is unboxed for the comparison. The same key means the camera stayed in the
        // chunk, so nothing is read or meshed.
        if (lastChunkKey != null && lastChunkKey == key) return;
        lastChunkKey = key;

        byte[] blocks = readSection(mc.field_1687, chunk, (int) Math.floor(camera.method_19538().field_1351));
        // Captured before the async call; a reset during meshing bumps generation, so the
        // callback's check fails and the mesh is dropped.
        int started = generation;
        MESHER.meshChunkAsync(blocks, ChunkLODTier.MID).thenAccept(mesh -> {
            if (started == generation) GeometryCache.store(key, mesh);
        });
    }

    /**
     * Reads the section holding the block below the camera's feet: 0 for air, 1 for anything
     * else, x-major as CPUMeshOptimizer reads it.
     */
    private static byte[] readSection(class_638 world, class_1923 chunk, int feetY) {
        int baseX = chunk.field_9181 * SIZE;
        // Example with a size of 16: feet at y 64 look at block 63, which gives base 48; feet at y
        // 0 look at −1, and floorDiv gives base −16.
        int baseY = Math.floorDiv(feetY - 1, SIZE) * SIZE;
        int baseZ = chunk.field_9180 * SIZE;
        byte[] blocks = new byte[SIZE * SIZE * SIZE];
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                for (int z = 0; z < SIZE; z++) {
                    boolean air = world.method_8320(new class_2338(baseX + x, baseY + y, baseZ + z)).method_26215();
                    // The index is x·SIZE² + y·SIZE + z, so z varies fastest.
                    blocks[x * SIZE * SIZE + y * SIZE + z] = (byte) (air ? 0 : 1);
                }
            }
        }
        return blocks;
    }

    /**
     * The mesh optimizer's statistics, one line per tier and a total.
     */
    public static String getMeshStats() {
        return MESHER.getStats();
    }

    /**
     * Starts afresh: the camera's chunk is meshed again on the next tick, and meshes still
     * running are not cached.
     */
    public static void reset() {
        lastChunkKey = null;
        generation++;
    }
}
