/*
 * Runs the client entry point's tick, HUD and command jobs: camera movement filling the chunk
 * cache, a dimension change clearing the cache and the render budget, the debug overlay, and a
 * client command that prints the overlay's lines.
 */
package com.torvirio.demoncore.fabric;

import static com.torvirio.demoncore.TestGame.HOST;
import static com.torvirio.demoncore.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirio.demoncore.TestGame;
import com.torvirio.demoncore.optimization.CacheSystem;
import com.torvirio.demoncore.optimization.ChunkRenderBudgetSystem;
import com.torvirio.demoncore.optimization.FrameProfiler;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1923;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The client entry point's jobs, through the started game.
 */
class ClientJobsTest {

    @AfterEach
    void defaults() throws Exception {
        TestGame.loadConfig();
    }

    @Test
    void movingCameraFillsTheCacheAndADimensionChangeDropsIt() throws Exception {
        // 8000 / 16 = 500, so the camera starts in chunk (500, 500), and (501, 500) below is its
        // neighbour.
        HOST.run("join 8000 8000 20 0");
        CacheSystem.clearAll();
        long frames = FrameProfiler.getFrameCount();
        HOST.run("tick 4");
        // One profiled frame per client tick: 4 ticks, 4 frames.
        assertEquals(frames + 4, FrameProfiler.getFrameCount());
        // 20 blocks a tick puts the camera in a new chunk every tick.
        assertTrue(await(() -> CacheSystem.chunkSize() >= 4));

        // Records one rendered chunk so the reset after the dimension change has a count to clear.
        ChunkRenderBudgetSystem.shouldRenderChunk(new class_1923(501, 500));
        ChunkRenderBudgetSystem.onFrameEnd();
        HOST.run("dimension minecraft:the_nether");
        // Fires the client end-tick job by hand, without a host tick, so the cache is checked
        // before any movement adds to it.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(class_310.method_1551());
        assertEquals(0, ChunkRenderBudgetSystem.getTotalRendered());
        assertEquals(16, ChunkRenderBudgetSystem.getActiveBudget());
        assertEquals(0, CacheSystem.chunkSize());

        HOST.run("tick 1");
        // One tick in the nether caches a chunk again, so clearing did not stop the cache from
        // filling.
        assertTrue(await(() -> CacheSystem.chunkSize() == 1));
    }

    @Test
    void overlayDrawsOnlyInDebugAndClientCommandSendsItsLines() throws Exception {
        List<String> drawn = new ArrayList<>();
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(drawn::add), 0f);
        // Debug is off by default, so nothing is drawn.
        assertEquals(List.of(), drawn);

        TestGame.loadConfig("debug=true");
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(drawn::add), 0f);
        assertTrue(drawn.get(0).startsWith("DemonCore | FPS: "));
        assertTrue(drawn.get(1).startsWith("ChunkBudget: "));

        List<String> feedback = new ArrayList<>();
        // Registered on the client, so it runs whatever server the client is on.
        HOST.clientDispatcher().execute("demoncore client", text -> feedback.add(text.toString()));
        // The command reports the same lines, in the same order, as the overlay just drew.
        assertEquals(drawn, feedback);
    }
}
