// Stand-in for Minecraft's GameOptions (class_315): the view distance.
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> viewDistance;

    public class_315(int viewDistance) {
        this.viewDistance = new class_7172<>(viewDistance);
    }

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }
}
