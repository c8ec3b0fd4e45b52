// Stand-in for Minecraft's MinecraftClient (class_310): a world, a camera entity, options and screens.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final class_327 field_1772 = new class_327();
    /**
     * View distance is fixed at 12 here; Minecraft reads it from the player's options.
     */
    public final class_315 field_1690 = new class_315(12);
    public class_638 field_1687;
    /** Host side: the entity the camera follows, and the open screen. */
    public class_1297 cameraEntity;
    public class_437 currentScreen;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1297 method_1560() {
        return cameraEntity;
    }

    /** Opens a screen (initialised at 320×240), or closes the open one when given null. */
    public void method_1507(class_437 screen) {
        currentScreen = screen;
        if (screen != null) {
            screen.init(this, 320, 240);
        }
    }
}
