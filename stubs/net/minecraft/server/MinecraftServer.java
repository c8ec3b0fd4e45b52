// Stand-in for Minecraft's MinecraftServer: reports its view distance.
package net.minecraft.server;

import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager;

    public MinecraftServer(int viewDistance) {
        this.playerManager = new class_3324(viewDistance);
    }

    public class_3324 method_3760() {
        return playerManager;
    }
}
