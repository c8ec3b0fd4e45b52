/*
 * Registers two command trees named demoncore. The server tree's status subcommand reports TPS and
 * MSPT, chunk protection, the async loader and LOD statistics. The client tree's client subcommand
 * reports the overlay lines. Both pass their lines to sendLines, which sends each one as a literal
 * text message and returns the line count as the command result.
 */
package com.torvirio.demoncore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.chunk.AsyncChunkLoader;
import com.torvirio.demoncore.chunk.EmergencyChunkProtection;
import com.torvirio.demoncore.client.PerformanceOverlay;
import com.torvirio.demoncore.optimization.PerformanceMonitor;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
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
            .then(class_2170.method_9247("status").executes(context -> sendLines(
                text -> context.getSource().method_9226(() -> text, false), List.of(
                String.format("TPS: %.1f | MSPT: %.2fms", PerformanceMonitor.getTps(), PerformanceMonitor.getMspt()),
                EmergencyChunkProtection.getStatus(),
                AsyncChunkLoader.getStats(),
                DemonCore.getInstance().getChunkLoader().getChunkManager().getStats())))));
    }

    /**
     * Registers the client-side /demoncore client, which works on any server: the lines of the
     * performance overlay.
     */
    public static void registerClient(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("demoncore")
            .then(ClientCommandManager.literal("client").executes(context ->
                sendLines(context.getSource()::sendFeedback, PerformanceOverlay.getLines()))));
    }

    private static int sendLines(Consumer<class_2561> feedback, List<String> lines) {
        // The command's result equals the number of lines sent, for example 4 for status.
        lines.forEach(line -> feedback.accept(class_2561.method_43470(line)));
        return lines.size();
    }
}
