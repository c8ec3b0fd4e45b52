package com.torvirio.demoncore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.chunk.AsyncChunkLoader;
import com.torvirio.demoncore.chunk.EmergencyChunkProtection;
import com.torvirio.demoncore.client.PerformanceOverlay;
import com.torvirio.demoncore.optimization.PerformanceMonitor;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * DemonCoreCommand — /demoncore status (server) and /demoncore client (client) report lines.
 */
public final class DemonCoreCommand {

    private DemonCoreCommand() {}

    /**
     * Registers /demoncore status: TPS/MSPT, chunk protection, async loader and LOD statistics.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("demoncore")
            .then(class_2170.method_9247("status").executes(context -> sendLines(context.getSource(), List.of(
                String.format("TPS: %.1f | MSPT: %.2fms", PerformanceMonitor.getTps(), PerformanceMonitor.getMspt()),
                EmergencyChunkProtection.getStatus(),
                AsyncChunkLoader.getStats(),
                DemonCore.getInstance().getChunkLoader().getChunkManager().getStats())))));
    }

    /**
     * Registers /demoncore client: the lines of the performance overlay.
     */
    public static void registerClient(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("demoncore")
            .then(class_2170.method_9247("client").executes(context ->
                sendLines(context.getSource(), PerformanceOverlay.getLines()))));
    }

    private static int sendLines(class_2168 source, List<String> lines) {
        lines.forEach(line -> source.method_9226(() -> class_2561.method_43470(line), false));
        return lines.size();
    }
}
