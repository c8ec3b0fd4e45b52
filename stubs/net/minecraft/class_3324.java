// Stand-in for Minecraft's PlayerManager (class_3324).
package net.minecraft;

public class class_3324 {
    private final int viewDistance;

    public class_3324(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /**
     * Fixed at construction; Minecraft's PlayerManager can change it.
     */
    public int method_14568() {
        return viewDistance;
    }
}
