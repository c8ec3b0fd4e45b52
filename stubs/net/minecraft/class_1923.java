// Stand-in for Minecraft's ChunkPos (class_1923): only the members DemonCore uses.
package net.minecraft;

/**
 * Equality here is by identity; Minecraft's ChunkPos compares its coordinates.
 */
public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(pos.x >> 4, pos.z >> 4);
    }

    public class_1923(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public long method_8324() {
        return (field_9181 & 0xFFFFFFFFL) | ((field_9180 & 0xFFFFFFFFL) << 32);
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
