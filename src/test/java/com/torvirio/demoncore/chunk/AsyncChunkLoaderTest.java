/*
 * Checks the static chunk request queue in two ways: how many requests stay queued when the limit
 * is 0 and a forced emergency halt keeps the processor idle, and, with a world built here whose
 * chunk source only records the calling thread, on which thread the ticket is added.
 */
package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirio.demoncore.TestGame;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1923;
import net.minecraft.class_2960;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncChunkLoaderTest {

    /**
     * The loader, the protection and the config are static and shared with the running game, so
     * each test empties the queue, lifts any halt and writes default settings for the next one.
     */
    @AfterEach
    void restore() throws Exception {
        AsyncChunkLoader.clearQueue();
        EmergencyChunkProtection.reset();
        TestGame.loadConfig();
    }

    @Test
    void fullQueueDropsLowPriorityOnlyAndClearQueueEmptiesIt() throws Exception {
        TestGame.loadConfig("maxQueuedTickets=0");
        // An emergency halt keeps the processor from taking requests off the queue.
        EmergencyChunkProtection.reset();
        // Samples at ticks 5, 10, 15 and 20 at 5 TPS and 200 MSPT; the fourth bad sample, at tick
        // 20, starts the halt.
        EmergencyChunkProtectionTest.sample(5, 20, 5, 200);
        AsyncChunkLoader.clearQueue();
        class_3230<class_1923> type = class_3230.method_14291("test", Comparator.comparingLong(class_1923::method_8324));
        for (int priority = 0; priority <= 3; priority++) {
            AsyncChunkLoader.submitChunk(TestGame.HOST.overworld(), new class_1923(priority, 0), type, 1, priority, 0);
        }
        // A limit of 0 makes the queue full from the first request, yet two of the four requests
        // stay, so a full queue turns away only some priority levels.
        assertEquals(2, AsyncChunkLoader.getQueueSize());

        AsyncChunkLoader.clearQueue();
        assertEquals(0, AsyncChunkLoader.getQueueSize());
    }

    @Test
    void ticketsAreAddedOnTheServerThread() throws Exception {
        TestGame.loadConfig();
        List<Thread> adders = new CopyOnWriteArrayList<>();
        class_3215 chunks = new class_3215() {
            @Override
            public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
                adders.add(Thread.currentThread());
            }
        };
        MinecraftServer server = new MinecraftServer(10);
        class_3218 world = new class_3218(server, new class_5321<>(new class_2960("minecraft:overworld"))) {
            @Override
            public class_3215 method_14178() {
                return chunks;
            }
        };
        class_3230<class_1923> type = class_3230.method_14291("test", Comparator.comparingLong(class_1923::method_8324));
        AsyncChunkLoader.submitChunk(world, new class_1923(0, 0), type, 1, 0, 0);
        // This test's thread plays the server thread.
        assertTrue(TestGame.await(() -> {
            server.runTasks();
            return !adders.isEmpty();
        }));
        // Exactly one entry, this thread: the ticket was added only inside runTasks, never during
        // submitChunk or on another thread.
        assertEquals(List.of(Thread.currentThread()), adders);
    }
}
