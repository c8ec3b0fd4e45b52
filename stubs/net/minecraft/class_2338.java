// Stand-in for Minecraft's BlockPos (class_2338): only the members DemonCore uses.
package net.minecraft;

public class class_2338 {
    final int x;
    final int y;
    final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** BlockPos.ofFloored; the stand-in's only Position is Vec3d. */
    public static class_2338 method_49638(class_2374 position) {
        class_243 v = (class_243) position;
        return new class_2338((int) Math.floor(v.field_1352), (int) Math.floor(v.field_1351), (int) Math.floor(v.field_1350));
    }
}
