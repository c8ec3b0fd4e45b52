// Stand-in for Fabric API's WorldRenderEvents: START and END.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
        listeners -> context -> {
            for (Start listener : listeners) listener.onStart(context);
        });

    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
        listeners -> context -> {
            for (End listener : listeners) listener.onEnd(context);
        });

    public interface Start {
        void onStart(WorldRenderContext context);
    }

    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
