// Stand-in for Minecraft's MinecraftServer: reports its view distance and runs tasks handed to its
// thread.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_3324;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(int viewDistance) {
        this.playerManager = new class_3324(viewDistance);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** Queues the task for the server thread. */
    @Override
    public void execute(Runnable task) {
        // Always queues, even on the server thread, where Minecraft runs the task at once.
        tasks.add(task);
    }

    /** Host side: runs the queued tasks on the calling thread, as the server does between ticks. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
    }
}
