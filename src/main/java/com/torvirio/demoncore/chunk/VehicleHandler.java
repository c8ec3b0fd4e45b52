/*
 * Measures speed by sampling the root vehicle's position once per server tick and keeping the last
 * sample for each root UUID. getSpeed relies on the TickThrottleSystem tick advancing between
 * calls. A second call within the same tick returns the cached speed without taking a new sample.
 */
package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.optimization.TickThrottleSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_243;

/**
 * Vehicle Handler — speed of an entity, or of the vehicle it rides, in km/h.
 */
public class VehicleHandler {

    /** 20 ticks a second, and 1 block a second is 3.6 km/h. */
    private static final double BLOCKS_PER_TICK_TO_KMH = 20.0 * 3.6;

    private record Sample(class_243 pos, long tick, double speedKmh) {}

    private final Map<UUID, Sample> lastSamples = new ConcurrentHashMap<>();

    /**
     * Returns the speed in km/h from the position change of the entity's root vehicle since the
     * last server tick it was measured; 0 the first time. Riders of one vehicle in the same tick
     * get the same speed.
     */
    public double getSpeed(class_1297 entity) {
        class_1297 root = entity.method_5668();
        class_243 pos = root.method_19538();
        long tick = TickThrottleSystem.getTick();
        Sample last = lastSamples.get(root.method_5667());
        if (last != null && last.tick == tick) return last.speedKmh;

        double speed = 0;
        // A tick below the stored one, as after a counter reset, gives 0, and the new sample
        // restarts the baseline.
        if (last != null && tick > last.tick) {
            double dx = pos.field_1352 - last.pos.field_1352;
            double dy = pos.field_1351 - last.pos.field_1351;
            double dz = pos.field_1350 - last.pos.field_1350;
            // Example: 1 block moved over 2 ticks is 0.5 blocks a tick, times 72, which is 36
            // km/h. Dividing by the tick gap keeps the result right when a root was not measured
            // every tick.
            speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / (tick - last.tick) * BLOCKS_PER_TICK_TO_KMH;
        }
        lastSamples.put(root.method_5667(), new Sample(pos, tick, speed));
        return speed;
    }

    /**
     * Forgets the position of an entity that left the world.
     */
    public void forget(UUID entityId) {
        // Samples are stored under the root vehicle's UUID, so removing a rider's id leaves its
        // vehicle's sample in place.
        lastSamples.remove(entityId);
    }

    /**
     * Forgets every position.
     */
    public void reset() {
        lastSamples.clear();
    }
}
