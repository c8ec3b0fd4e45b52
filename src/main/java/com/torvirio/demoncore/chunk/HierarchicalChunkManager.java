package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.config.DemonCoreConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Hierarchical chunk streaming manager for LOD-aware terrain rendering.
 * Manages chunk updates based on distance tiers with CPU budget allocation.
 * 
 * Architecture:
 * - NEAR: Full-resolution meshes
 * - MID: Simplified meshes with skirts
 * - FAR: Decimated meshes/billboards
 */
public class HierarchicalChunkManager {
    // Chunk LOD tracking
    private final Map<Long, ChunkLODTier> chunkTiers = new ConcurrentHashMap<>();
    /**
     * A key can sit in a queue more than once. This set allows one mesh per dirty mark, and later
     * copies are skipped in processQueue.
     */
    private final Set<Long> dirtyChunks = ConcurrentHashMap.newKeySet();
    
    // Update queues by tier (FIFO for fair scheduling)
    private final Map<ChunkLODTier, Queue<Long>> updateQueues = new EnumMap<>(ChunkLODTier.class);
    
    // VBO pointers per chunk
    private final Map<Long, Long> vboPointers = new ConcurrentHashMap<>();
    
    // Skirt geometry for LOD transitions
    private final Map<Long, SkirtData> skirtCache = new ConcurrentHashMap<>();
    
    // Statistics
    private long totalMeshes = 0;
    private long totalRemeshes = 0;
    private long totalSkirts = 0;
    private long cpuMeshTimeNs = 0;
    private long currentTick = 0;
    
    public HierarchicalChunkManager() {
        // Every tier gets a queue, so markDirty's get never returns null.
        for (ChunkLODTier tier : ChunkLODTier.values()) {
            updateQueues.put(tier, new ArrayDeque<>());
        }
    }
    
    /**
     * Update chunk tiers based on entity position.
     */
    public void updateChunkTiers(class_1297 entity) {
        if (!DemonCoreConfig.isEnabled()) {
            return;
        }
        
        class_243 pos = entity.method_19538();
        class_1923 centerChunk = new class_1923(class_2338.method_49638(pos));
        int nearRadius = DemonCoreConfig.getInt(DemonCoreConfig.LOD_FULL_DISTANCE, 4);
        int midRadius = DemonCoreConfig.getInt(DemonCoreConfig.LOD_SIMPLE_DISTANCE, 16);
        
        // Get server view distance
        int renderDist = entity.method_37908().method_8503() != null 
            ? entity.method_37908().method_8503().method_3760().method_14568() 
            : 12;
        
        // Update chunks in radius
        for (int dx = -renderDist; dx <= renderDist; dx++) {
            // A square of side 2r+1, e.g. r=12 gives 625 chunks per call.
            for (int dz = -renderDist; dz <= renderDist; dz++) {
                class_1923 chunkPos = new class_1923(centerChunk.field_9181 + dx, centerChunk.field_9180 + dz);
                long key = chunkPos.method_8324();
                
                // Euclidean distance in chunks. The square's corners reach r·√2.
                double distance = Math.sqrt(dx * dx + dz * dz);
                ChunkLODTier newTier = ChunkLODTier.fromDistance(distance, nearRadius, midRadius);
                
                ChunkLODTier oldTier = chunkTiers.get(key);
                // A chunk's first appearance is queued but gets no skirts. Neighbours not yet
                // visited in this loop still hold their tiers from the previous call.
                if (oldTier != newTier) {
                    chunkTiers.put(key, newTier);
                    markDirty(key, newTier);
                    
                    // Generate skirts for tier transitions
                    if (oldTier != null) {
                        generateSkirts(chunkPos, newTier);
                    }
                    
                    if (DemonCoreConfig.isDebug()) {
                        DemonCore.LOGGER.debug("Chunk {} LOD: {} -> {}", chunkPos, 
                            oldTier != null ? oldTier.getDisplayName() : "null", 
                            newTier.getDisplayName());
                    }
                }
            }
        }
        
        // Clean up chunks outside range
        chunkTiers.keySet().removeIf(key -> {
            // Uses the same square bound as the loop, so every key visited this call is kept.
            class_1923 cp = new class_1923(key);
            int dx = cp.field_9181 - centerChunk.field_9181;
            int dz = cp.field_9180 - centerChunk.field_9180;
            return Math.abs(dx) > renderDist || Math.abs(dz) > renderDist;
        });
    }
    
    /**
     * Mark a chunk as dirty and queue for re-meshing.
     */
    public void markDirty(long chunkKey, ChunkLODTier tier) {
        dirtyChunks.add(chunkKey);
        updateQueues.get(tier).offer(chunkKey);
    }
    
    /**
     * Process mesh updates within CPU budget.
     */
    public void processMeshUpdates(double cpuBudgetMs) {
        currentTick++;
        // Milliseconds to nanoseconds, e.g. 2.5 ms becomes 2,500,000 ns.
        long budgetNs = (long) (cpuBudgetMs * 1_000_000);
        long startTime = System.nanoTime();
        
        // Priority order: NEAR first, then MID, then FAR
        processQueue(ChunkLODTier.NEAR, budgetNs * 0.5, startTime);
        
        long elapsed = System.nanoTime() - startTime;
        if (elapsed < budgetNs) {
            // Each share is a separate slice measured from the tier's own start. With 4 ms, NEAR
            // may run 2 ms, MID 1.4 ms and FAR 0.6 ms.
            processQueue(ChunkLODTier.MID, budgetNs * 0.35, System.nanoTime());
        }
        
        elapsed = System.nanoTime() - startTime;
        if (elapsed < budgetNs) {
            processQueue(ChunkLODTier.FAR, budgetNs * 0.15, System.nanoTime());
        }
        
        long totalTime = System.nanoTime() - startTime;
        cpuMeshTimeNs += totalTime;
        
        // Counts calls to processMeshUpdates, not game ticks.
        if (DemonCoreConfig.isDebug() && currentTick % 100 == 0) {
            DemonCore.LOGGER.debug("Mesh update: {}ms / {}ms budget", 
                String.format("%.2f", totalTime / 1_000_000.0), String.format("%.2f", cpuBudgetMs));
        }
    }
    
    /**
     * Process updates for a specific tier within budget.
     */
    private void processQueue(ChunkLODTier tier, double budgetNs, long startTime) {
        // Tier cadence follows this manager's own call counter.
        if (!tier.shouldUpdateThisTick(currentTick)) {
            return;
        }
        
        Queue<Long> queue = updateQueues.get(tier);
        int processed = 0;
        
        while (!queue.isEmpty()) {
            long elapsed = System.nanoTime() - startTime;
            if (elapsed > budgetNs) {
                break;
            }
            
            Long chunkKey = queue.poll();
            if (chunkKey == null) {
                break;
            }
            
            // Check if still dirty
            if (!dirtyChunks.remove(chunkKey)) {
                continue;
            }
            
            // Count the mesh
            totalMeshes++;
            
            // If this was a re-mesh, increment counter
            if (vboPointers.containsKey(chunkKey)) {
                totalRemeshes++;
            }
            
            processed++;
        }
        
        if (DemonCoreConfig.isDebug() && processed > 0) {
            DemonCore.LOGGER.debug("Meshed {} {} chunks", processed, tier.getDisplayName());
        }
    }
    
    /**
     * Record skirt edges for LOD tier transitions.
     * Skirts prevent gaps between different LOD levels.
     */
    private void generateSkirts(class_1923 chunkPos, ChunkLODTier tier) {
        int skirtHeight = tier.getSkirtHeight();
        
        // Check neighbors and generate skirts where tiers differ
        class_1923[] neighbors = {
            new class_1923(chunkPos.field_9181 + 1, chunkPos.field_9180),
            new class_1923(chunkPos.field_9181 - 1, chunkPos.field_9180),
            new class_1923(chunkPos.field_9181, chunkPos.field_9180 + 1),
            new class_1923(chunkPos.field_9181, chunkPos.field_9180 - 1)
        };
        
        List<SkirtEdge> skirtEdges = new ArrayList<>();
        for (int i = 0; i < neighbors.length; i++) {
            class_1923 neighbor = neighbors[i];
            // The index i must line up with Direction's declaration order.
            ChunkLODTier neighborTier = chunkTiers.get(neighbor.method_8324());
            
            if (neighborTier != null && neighborTier != tier) {
                // Generate skirt on this edge
                skirtEdges.add(new SkirtEdge(Direction.values()[i], skirtHeight));
            }
        }
        
        // When no neighbour differs, any earlier entry for this chunk is left as it is.
        if (!skirtEdges.isEmpty()) {
            SkirtData skirts = new SkirtData(skirtEdges);
            skirtCache.put(chunkPos.method_8324(), skirts);
            totalSkirts++;
        }
    }
    
    /**
     * Get the LOD tier for a chunk position.
     */
    public ChunkLODTier getTier(class_1923 pos) {
        // Chunks not tracked are reported as MID.
        return chunkTiers.getOrDefault(pos.method_8324(), ChunkLODTier.MID);
    }
    
    /**
     * Queue a chunk for re-meshing.
     */
    public void invalidateChunk(class_1923 pos) {
        long key = pos.method_8324();
        // An untracked chunk is queued under MID without being added to chunkTiers.
        ChunkLODTier tier = chunkTiers.getOrDefault(key, ChunkLODTier.MID);
        markDirty(key, tier);
    }
    
    /**
     * Clear all cached data.
     */
    public void shutdown() {
        chunkTiers.clear();
        dirtyChunks.clear();
        // Statistics counters are kept.
        updateQueues.values().forEach(Collection::clear);
        vboPointers.clear();
        skirtCache.clear();
    }
    
    /**
     * Get management statistics.
     */
    public String getStats() {
        return String.format(
            "LOD Chunks: %d near, %d mid, %d far | Meshes: %d total, %d remesh, %d skirts | CPU: %.2fms avg",
            countTier(ChunkLODTier.NEAR),
            countTier(ChunkLODTier.MID),
            countTier(ChunkLODTier.FAR),
            totalMeshes,
            totalRemeshes,
            totalSkirts,
            currentTick > 0 ? (cpuMeshTimeNs / (double) currentTick) / 1_000_000.0 : 0.0
        );
    }
    
    private long countTier(ChunkLODTier tier) {
        // Scans all tracked chunks. getStats does this three times.
        return chunkTiers.values().stream().filter(t -> t == tier).count();
    }
    
    /**
     * Order must match the neighbors array in generateSkirts: +x, -x, +z, -z.
     */
    private enum Direction {
        EAST, WEST, SOUTH, NORTH
    }
    
    private record SkirtEdge(Direction direction, int height) {}
    private record SkirtData(List<SkirtEdge> edges) {}
}
