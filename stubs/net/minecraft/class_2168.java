// Stand-in for Minecraft's ServerCommandSource (class_2168): feedback goes to the host's sink.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final Consumer<class_2561> feedback;

    public class_2168(Consumer<class_2561> feedback) {
        this.feedback = feedback;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also notifies ops when it is true.
        feedback.accept(message.get());
    }
}
