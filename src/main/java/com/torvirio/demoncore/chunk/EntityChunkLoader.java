/*
 * Turns entity movement into chunk load requests on every server tick. tick advances the shared
 * tick counter and feeds TPS and MSPT to EmergencyChunkProtection. Then, for each tracked entity,
 * it asks VehicleHandler for the speed and, above sprint speed and with the protection's approval,
 * requests a square of chunks around the entity; players also get their LOD tiers refreshed in
 * HierarchicalChunkManager. Requests go through AsyncChunkLoader when it says so, otherwise
 * straight to the world with the same ticket type. Entities stay tracked until cleanup or shutdown
 * removes them.
 */
package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.config.DemonCoreConfig;
import com.torvirio.demoncore.optimization.PerformanceMonitor;
import com.torvirio.demoncore.optimization.TickThrottleSystem;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;

/**
 * Entity Chunk Loader — asks for the chunks around fast entities and joining players, within what
 * EmergencyChunkProtection allows, and keeps the LOD tiers around players up to date.
 */
public class EntityChunkLoader {

    /** A sprinting player covers about 5.6 blocks a second, about 20 km/h. */
    private static final double SPRINT_SPEED_KMH = 20.0;
    /** One more chunk of radius for every 50 km/h, up to this many. */
    private static final int MAX_RADIUS = 8;

    /**
     * Ticket type used by both request paths; its comparator orders positions by the long key from
     * method_8324.
     */
    private static final class_3230<class_1923> TICKET_TYPE =
        class_3230.method_14291("demoncore", Comparator.comparingLong(class_1923::method_8324));

    /**
     * Keyed by the UUID from method_5667. A concurrent map, so tracking or cleaning up while tick
     * iterates does not throw ConcurrentModificationException.
     */
    private final Map<UUID, class_1297> trackedEntities = new ConcurrentHashMap<>();
    private final HierarchicalChunkManager chunkManager = new HierarchicalChunkManager();

    /**
     * Remembers a server entity.
     */
    public void trackEntity(class_1297 entity) {
        trackedEntities.put(entity.method_5667(), entity);
    }

    /**
     * Forgets an entity, its last position and its throttle state.
     */
    public void cleanup(UUID entityId) {
        trackedEntities.remove(entityId);
        DemonCore.getInstance().getVehicleHandler().forget(entityId);
        EmergencyChunkProtection.cleanup(entityId);
    }

    /**
     * Asks for the chunks around a joining player, first in line.
     */
    public void preLoadAroundPlayer(class_3222 player) {
        // The radius is the configured full-LOD distance (4 by default), and priority 0 puts it
        // ahead of the 1 and 2 that tick uses.
        requestChunks(player.method_51469(), new class_1923(player.method_24515()),
            DemonCoreConfig.getInt(DemonCoreConfig.LOD_FULL_DISTANCE, 4), 0, TickThrottleSystem.getTick());
    }

    /**
     * Runs once a server tick, after the tick's work.
     */
    public void tick() {
        // Advancing first gives every getSpeed call in this tick the same new tick number.
        long tick = TickThrottleSystem.advance();
        EmergencyChunkProtection.samplePerformance(tick, PerformanceMonitor.getTps(), PerformanceMonitor.getMspt());

        if (DemonCoreConfig.isEnabled()) {
            for (class_1297 entity : trackedEntities.values()) {
                double speed = DemonCore.getInstance().getVehicleHandler().getSpeed(entity);
                boolean player = entity instanceof class_3222;
                if (speed > SPRINT_SPEED_KMH
                        && EmergencyChunkProtection.allowChunkLoading(entity.method_5667(), speed, tick)) {
                    // Example: 130 km/h gives 1 + 2 = 3 chunks, and from 350 km/h on the radius
                    // stays at 8. Speed is already above 20 here, so the radius is at least 1.
                    int radius = Math.min(MAX_RADIUS, 1 + (int) (speed / 50.0));
                    requestChunks((class_3218) entity.method_37908(), new class_1923(entity.method_24515()),
                        radius, player ? 1 : 2, tick);
                }
                if (player) {
                    chunkManager.updateChunkTiers(entity);
                }
            }
        }

        // Runs even when the mod is disabled; the 2 ms default mesh budget is scaled by the
        // protection's multiplier.
        chunkManager.processMeshUpdates(DemonCoreConfig.getDouble(DemonCoreConfig.MESH_BUDGET_MS, 2.0)
            * EmergencyChunkProtection.getChunkBudgetMultiplier());
    }

    private static void requestChunks(class_3218 world, class_1923 pos, int radius, int priority, long tick) {
        if (AsyncChunkLoader.shouldUseAsync()) {
            AsyncChunkLoader.submitChunk(world, pos, TICKET_TYPE, radius, priority, tick);
        } else {
            world.method_14178().method_17297(TICKET_TYPE, pos, radius, pos);
        }
    }

    /**
     * Returns the LOD manager of the chunks around players.
     */
    public HierarchicalChunkManager getChunkManager() {
        return chunkManager;
    }

    /**
     * Stops the async loader and drops all chunk state and tracked entities.
     */
    public void shutdown() {
        AsyncChunkLoader.shutdown();
        chunkManager.shutdown();
        trackedEntities.clear();
    }
}
