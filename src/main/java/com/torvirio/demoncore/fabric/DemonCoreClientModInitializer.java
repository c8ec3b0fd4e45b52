/*
 * Wires the client-side subsystems into Fabric events. Every end-of-tick with a world present
 * samples GC stutter, ticks chunk tracking and trims caches, runs a slower block at most every 500
 * ms, and checks for a dimension switch. It also registers client commands and the HUD overlay,
 * and it brackets each world render with START and END hooks for the chunk render budget and frame
 * profiler.
 */
package com.torvirio.demoncore.fabric;

import com.torvirio.demoncore.client.PerformanceOverlay;
import com.torvirio.demoncore.command.DemonCoreCommand;
import com.torvirio.demoncore.optimization.CacheSystem;
import com.torvirio.demoncore.optimization.ChunkRenderBudgetSystem;
import com.torvirio.demoncore.optimization.DimensionChangeOptimizer;
import com.torvirio.demoncore.optimization.FrameProfiler;
import com.torvirio.demoncore.optimization.GCStutterGuard;
import com.torvirio.demoncore.optimization.GeometryCache;
import com.torvirio.demoncore.optimization.GpuRamBalancer;
import com.torvirio.demoncore.optimization.SilentChunkTracker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

/**
 * DemonCoreClientModInitializer — Client-side initializer.
 */
public class DemonCoreClientModInitializer implements ClientModInitializer {

    /**
     * Stays null until the first tick with a world, so the first dimension seen is never treated
     * as a change.
     */
    private static class_5321<class_1937> lastDimension = null;

    /** Throttle tick for GPU/RAM balancer. ~500ms = 10 ticks at 20 TPS. */
    private static long lastGpuBalancerTickMs = 0;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The whole tick is skipped while mc.field_1687 is null, because the dimension lookup
            // below dereferences it; lastDimension keeps its old value in that time.
            if (mc == null || mc.field_1687 == null) return;

            GCStutterGuard.sample();
            SilentChunkTracker.tick();
            CacheSystem.autoTrimIfNeeded();

            long now = System.currentTimeMillis();
            // The throttle uses wall-clock time, not tick count. Because the timestamp starts at
            // 0, the first tick always passes; if that tick runs at 1000 ms, later ticks skip this
            // block until 1500 ms.
            if (now - lastGpuBalancerTickMs >= 500L) {
                lastGpuBalancerTickMs = now;
                GpuRamBalancer.evaluate();
                GeometryCache.trimStale();
                CacheSystem.chunkSize();
            }

            class_5321<class_1937> dimension = mc.field_1687.method_27983();
            // This compares against the previous tick's dimension. The optimizer gets both
            // identifiers as strings, and it runs before every cache is cleared.
            if (lastDimension != null && !lastDimension.equals(dimension)) {
                DimensionChangeOptimizer.onDimensionChange(
                        lastDimension.method_29177().toString(),
                        dimension.method_29177().toString()
                );
                CacheSystem.clearAll();
            }
            // The dimension is updated on every tick, so each switch fires the handler once.
            lastDimension = dimension;
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            DemonCoreCommand.registerClient(dispatcher)
        );

        HudRenderCallback.EVENT.register((graphics, tickDelta) ->
            PerformanceOverlay.render(graphics)
        );

        // onFrameStart receives the frame count as read here, before this frame's
        // FrameProfiler.onFrame call in the END hook below.
        WorldRenderEvents.START.register(context ->
            ChunkRenderBudgetSystem.onFrameStart(FrameProfiler.getFrameCount())
        );

        WorldRenderEvents.END.register(context -> {
            FrameProfiler.onFrame();
            ChunkRenderBudgetSystem.onFrameEnd();
        });
    }
}
