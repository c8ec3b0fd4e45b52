/*
 * Builds a list of status strings from the frame profiler, the render budget, the mesh cache, the
 * mesher and the GC guard, and draws it one line per row. The client command uses the same list,
 * so the overlay and the command show the same lines.
 */
package com.torvirio.demoncore.client;

import com.torvirio.demoncore.config.DemonCoreConfig;
import com.torvirio.demoncore.optimization.CacheSystem;
import com.torvirio.demoncore.optimization.ChunkRenderBudgetSystem;
import com.torvirio.demoncore.optimization.FrameProfiler;
import com.torvirio.demoncore.optimization.GCStutterGuard;
import com.torvirio.demoncore.optimization.GpuRamBalancer;
import com.torvirio.demoncore.optimization.SilentChunkTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * PerformanceOverlay — the client's performance lines, drawn at the top left in debug mode.
 */
public final class PerformanceOverlay {

    private PerformanceOverlay() {}

    private static final int MARGIN = 2;
    private static final int LINE_HEIGHT = 10;
    private static final int COLOR = 0xFFFFFF;

    /**
     * Draws the lines of {@link #getLines()} when debug is on; nothing otherwise.
     */
    public static void render(class_332 graphics) {
        // Checked on every call, so toggling debug on the config screen shows or hides the overlay
        // from the next frame.
        if (!DemonCoreConfig.isDebug()) return;
        class_310 mc = class_310.method_1551();
        int y = MARGIN;
        for (String line : getLines()) {
            // Rows start at y 2 and step down 10 pixels, so the third line lands at y 22.
            graphics.method_25303(mc.field_1772, line, MARGIN, y, COLOR);
            y += LINE_HEIGHT;
        }
    }

    /**
     * The overlay's lines: frame rate, render budget, mesh cache and mesher totals, GC stutters.
     */
    public static List<String> getLines() {
        List<String> lines = new ArrayList<>();
        lines.add(String.format("DemonCore | FPS: %.0f | quality: %.2f", FrameProfiler.getFps(), FrameProfiler.getQuality()));
        lines.add(ChunkRenderBudgetSystem.getStats());
        lines.add("Cached chunk meshes: " + CacheSystem.chunkSize() + " / " + GpuRamBalancer.getCapacity());
        // The mesher returns its statistics as one newline-separated string; splitting it gives
        // each line its own row, so the number of rows follows the number of tiers.
        lines.addAll(Arrays.asList(SilentChunkTracker.getMeshStats().split("\n")));
        lines.add("GC stutters: " + GCStutterGuard.getStutterCount() + " (last " + GCStutterGuard.getLastPauseMs() + " ms)");
        return lines;
    }
}
