/*
 * Runs the server entry point's jobs: chunk tickets around a joining player, the status command,
 * tickets for fast entities until they unload, and the reset of every static system when the
 * server stops. Tickets are read as strings from the overworld chunk source, and ticketAt runs the
 * server's pending tasks while waiting, since tickets can arrive through that task queue.
 */
package com.torvirio.demoncore.fabric;

import static com.torvirio.demoncore.TestGame.HOST;
import static com.torvirio.demoncore.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.TestGame;
import com.torvirio.demoncore.chunk.AsyncChunkLoader;
import com.torvirio.demoncore.chunk.EmergencyChunkProtection;
import com.torvirio.demoncore.optimization.CacheSystem;
import com.torvirio.demoncore.optimization.FrameProfiler;
import com.torvirio.demoncore.optimization.PerformanceMonitor;
import com.torvirio.demoncore.optimization.TickThrottleSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server entry point's jobs, through the started game.
 */
class ServerJobsTest {

    @AfterEach
    void defaults() throws Exception {
        TestGame.loadConfig();
    }

    /** Waits for the ticket, running the tasks handed to the server thread meanwhile. */
    private static boolean ticketAt(String chunk) throws InterruptedException {
        class_3218 world = HOST.overworld();
        return await(() -> {
            // The test thread plays the server thread, so without running the tasks here a ticket
            // handed to the server would never be added.
            world.method_8503().runTasks();
            return world.method_14178().tickets.stream().anyMatch(t -> t.contains("at " + chunk));
        });
    }

    @Test
    void joinLoadsChunksAroundThePlayerAndStatusReports() throws Exception {
        HOST.run("join 1600 1600");
        // 1600 / 16 = 100, so the player's ticket is at chunk (100, 100).
        assertTrue(ticketAt("[100, 100] radius 4"));

        List<String> feedback = new ArrayList<>();
        HOST.dispatcher().execute("demoncore status", new class_2168(text -> feedback.add(text.toString())));
        assertEquals(4, feedback.size());
        assertTrue(feedback.get(0).startsWith("TPS: "));
        assertTrue(feedback.get(1).startsWith("Protection: "));
    }

    @Test
    void fastEntitiesGetTicketsUntilCleanedUp() throws Exception {
        // Tickets are added on the spot, so each tick's result is there when it returns.
        TestGame.loadConfig("chunkLoading=false");
        HOST.run("join 0 0");
        class_3218 world = HOST.overworld();
        // Block 3200 is chunk 200; at 3 blocks a tick the fast entity gets a ticket there, while
        // the slow one at chunk -200, moving 0.1 a tick, gets none.
        class_1297 fast = new class_1297(world, new class_243(3200, 64, 3200), new class_243(3, 0, 0));
        class_1297 slow = new class_1297(world, new class_243(-3200, 64, -3200), new class_243(0.1, 0, 0));
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(fast, world);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(slow, world);
        List<String> tickets = world.method_14178().tickets;
        for (int i = 0; i < 3; i++) {
            fast.move();
            slow.move();
            HOST.run("tick 1");
        }
        assertTrue(tickets.stream().anyMatch(t -> t.contains("at [200, 200]")));
        assertTrue(tickets.stream().noneMatch(t -> t.contains("at [-200, -200]")));

        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(fast, world);
        // ", 200] " matches every ticket whose second coordinate is 200, so a ticket for chunk
        // (201, 200) would also count; the entity reaches it at x = 3216, on the third move below.
        long before = tickets.stream().filter(t -> t.contains(", 200] ")).count();
        for (int i = 0; i < 3; i++) {
            fast.move();
            HOST.run("tick 1");
        }
        // An unloaded entity gets no more tickets, even after it crosses into a new chunk.
        assertEquals(before, tickets.stream().filter(t -> t.contains(", 200] ")).count());
    }

    @Test
    void stoppingResetsEverySystemAndALaterJoinStillLoads() throws Exception {
        HOST.run("join 4800 4800 20 0");
        HOST.run("tick 3");
        HOST.run("stop");

        // Stopping puts every static system back to its start: tick counter, queue, MSPT, frame
        // count, cache, protection and LOD tiers.
        assertEquals(0, TickThrottleSystem.getTick());
        assertEquals(0, AsyncChunkLoader.getQueueSize());
        assertEquals(0, PerformanceMonitor.getMspt());
        assertEquals(0, FrameProfiler.getFrameCount());
        assertEquals(0, CacheSystem.chunkSize());
        assertTrue(EmergencyChunkProtection.getStatus().startsWith("Protection: NORMAL"));
        assertTrue(DemonCore.getInstance().getChunkLoader().getChunkManager().getStats().startsWith("LOD Chunks: 0 near, 0 mid, 0 far"));

        // 6400 / 16 = 400: the loader still answers a join after a stop, so stopping did not shut
        // it down for good.
        HOST.run("join 6400 6400");
        assertTrue(ticketAt("[400, 400] radius 4"));
    }
}
