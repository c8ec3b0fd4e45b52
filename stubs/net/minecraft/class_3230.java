// Stand-in for Minecraft's ChunkTicketType (class_3230).
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;

    private class_3230(String name) {
        this.name = name;
    }

    public static <T> class_3230<T> method_14291(String name, Comparator<T> argumentComparator) {
        // Drops the comparator Minecraft uses to order tickets.
        return new class_3230<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
