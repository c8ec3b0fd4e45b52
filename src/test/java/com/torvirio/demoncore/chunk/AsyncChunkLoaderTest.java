package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirio.demoncore.TestGame;

import java.util.Comparator;

import net.minecraft.class_1923;
import net.minecraft.class_3230;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncChunkLoaderTest {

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
        EmergencyChunkProtectionTest.sample(5, 20, 5, 200);
        AsyncChunkLoader.clearQueue();
        class_3230<class_1923> type = class_3230.method_14291("test", Comparator.comparingLong(class_1923::method_8324));
        for (int priority = 0; priority <= 3; priority++) {
            AsyncChunkLoader.submitChunk(TestGame.HOST.overworld(), new class_1923(priority, 0), type, 1, priority, 0);
        }
        assertEquals(2, AsyncChunkLoader.getQueueSize());

        AsyncChunkLoader.clearQueue();
        assertEquals(0, AsyncChunkLoader.getQueueSize());
    }
}
