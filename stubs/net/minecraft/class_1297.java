// Stand-in for Minecraft's Entity (class_1297): a position, a velocity, a UUID and a world.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid = UUID.randomUUID();
    private final class_1937 world;
    /**
     * Fixed at construction, since this stub has no setVelocity, unlike Minecraft's Entity.
     */
    private final class_243 velocity;
    private class_243 pos;

    public class_1297(class_1937 world, class_243 pos, class_243 velocity) {
        this.world = world;
        this.pos = pos;
        this.velocity = velocity;
    }

    /** Host side: moves the entity by its velocity for one tick. */
    public void move() {
        pos = new class_243(pos.field_1352 + velocity.field_1352, pos.field_1351 + velocity.field_1351,
            pos.field_1350 + velocity.field_1350);
    }

    public class_243 method_19538() {
        return pos;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public class_1937 method_37908() {
        return world;
    }

    public UUID method_5667() {
        return uuid;
    }

    /** Faces the way it moves: yaw 0 looks toward +z, yaw 90 toward -x. */
    public float method_36454() {
        return (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
    }

    /** The stand-in's entities ride nothing, so each is its own root vehicle. */
    public class_1297 method_5668() {
        return this;
    }

    public class_2338 method_24515() {
        return class_2338.method_49638(pos);
    }
}
