// Stand-in for Minecraft's BlockState (class_2680): air or a solid block.
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
    public static final class_2680 AIR = new class_2680(true);
    public static final class_2680 SOLID = new class_2680(false);

    private class_2680(boolean air) {
        super(air);
    }
}
