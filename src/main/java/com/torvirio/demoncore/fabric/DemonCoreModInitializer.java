/*
 * Sets up the common side of the mod. It loads the config and initializes the core first, then
 * registers server commands and hooks. START and END server ticks bracket PerformanceMonitor's
 * timing, and the end hook also advances the chunk loader. Entity load and unload events feed the
 * chunk loader's tracking and cleanup, player joins trigger preloading around the player, and
 * server stopping shuts the loader down and resets the remaining subsystems.
 */
package com.torvirio.demoncore.fabric;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.command.DemonCoreCommand;
import com.torvirio.demoncore.config.DemonCoreConfig;
import com.torvirio.demoncore.event.OptimizationEventHandler;
import com.torvirio.demoncore.optimization.CacheSystem;
import com.torvirio.demoncore.optimization.FrameProfiler;
import com.torvirio.demoncore.optimization.PerformanceMonitor;
import com.torvirio.demoncore.optimization.TickThrottleSystem;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

/**
 * DemonCoreModInitializer — Fabric mod entry point.
 */
public class DemonCoreModInitializer implements ModInitializer {

    @Override
    public void onInitialize() {
        // The config is loaded before DemonCore.init and before any handler below is registered,
        // so all of them run after loading.
        DemonCoreConfig.load();
        DemonCore.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            DemonCoreCommand.register(dispatcher)
        );

        ServerTickEvents.START_SERVER_TICK.register(server -> {
            PerformanceMonitor.onServerTickStart();
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PerformanceMonitor.onServerTickEnd();
            DemonCore.getInstance().getChunkLoader().tick();
        });

        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // The entity is tracked only when world.field_9236 is false; the unload hook applies
            // the same condition.
            if (!world.field_9236) {
                DemonCore.getInstance().getChunkLoader().trackEntity(entity);
            }
        });

        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (!world.field_9236) {
                // Cleanup is keyed by entity.method_5667() rather than by the entity object.
                DemonCore.getInstance().getChunkLoader().cleanup(entity.method_5667());
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            // When handler.method_32311() returns null, no preload happens for that connection.
            if (player != null) {
                DemonCore.getInstance().getChunkLoader().preLoadAroundPlayer(player);
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The chunk loader is shut down first, then the monitors, handlers, throttle, caches
            // and profiler are reset; the log line comes last, after every reset has returned.
            DemonCore.getInstance().getChunkLoader().shutdown();
            PerformanceMonitor.reset();
            OptimizationEventHandler.reset();
            DemonCore.getInstance().getVehicleHandler().reset();
            TickThrottleSystem.reset();
            CacheSystem.clearAll();
            FrameProfiler.reset();
            DemonCore.LOGGER.info("DemonCore shutdown cleanly.");
        });
    }
}
