// Stand-in for Minecraft's World (class_1937): solid ground below y=64, air above.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public final boolean field_9236;
    private final class_5321<class_1937> key;
    private final MinecraftServer server;

    protected class_1937(boolean isClient, class_5321<class_1937> key, MinecraftServer server) {
        this.field_9236 = isClient;
        this.key = key;
        this.server = server;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_2680 method_8320(class_2338 pos) {
        return pos.y < 64 ? class_2680.SOLID : class_2680.AIR;
    }
}
