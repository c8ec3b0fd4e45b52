// Stand-in for Minecraft's DrawContext (class_332): text drawn goes to the host's sink.
package net.minecraft;

import java.util.function.Consumer;

public class class_332 {
    private final Consumer<String> output;

    public class_332(Consumer<String> output) {
        this.output = output;
    }

    /** Returns the x after the text, at 6 pixels a character. */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        output.accept(text);
        return x + 6 * text.length();
    }
}
