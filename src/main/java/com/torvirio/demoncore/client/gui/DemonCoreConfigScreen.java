/*
 * Builds one toggle button per boolean setting, in DemonCoreConfig's file order, stacked and
 * centred, plus a Done button. Flipping a button changes the holder at once, so the rest of the
 * mod sees the new value before any save. Closing the screen, through Done or otherwise, writes
 * the file once if anything changed and then returns to the parent screen.
 */
package com.torvirio.demoncore.client.gui;

import com.torvirio.demoncore.config.DemonCoreConfig;
import com.torvirio.demoncore.core.ConfigBoolean;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_4185;

/**
 * DemonCoreConfigScreen — one button per boolean setting; Done or closing saves and returns to the
 * parent screen.
 */
public class DemonCoreConfigScreen extends class_437 {

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_HEIGHT = 24;

    private final class_437 parent;
    /** A setting flipped on this screen, if any; every holder's save writes the whole file. */
    private ConfigBoolean changed;

    /**
     * Creates the screen that returns to parent when closed.
     */
    public DemonCoreConfigScreen(class_437 parent) {
        super(class_2561.method_43470("DemonCore"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Buttons are 200 pixels wide and centred; rows step 24 pixels from y 30, so the fourth
        // button sits at y 102.
        int x = field_22789 / 2 - BUTTON_WIDTH / 2;
        int y = 30;
        for (Map.Entry<String, ConfigBoolean> setting : DemonCoreConfig.getBooleans().entrySet()) {
            String key = setting.getKey();
            ConfigBoolean value = setting.getValue();
            method_37063(class_4185.method_46430(label(key, value), button -> {
                value.set(!value.get());
                // Remembering any one flipped holder is enough, because its save writes every
                // setting to the file.
                changed = value;
                button.method_25355(label(key, value));
            }).method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            y += ROW_HEIGHT;
        }
        // Done sits half a row below the last toggle. With seven settings the loop ends at y 198,
        // so Done is at y 210.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
            .method_46434(x, y + ROW_HEIGHT / 2, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
    }

    private static class_2561 label(String key, ConfigBoolean value) {
        return class_2561.method_43470(key + ": " + (value.get() ? "ON" : "OFF"));
    }

    /**
     * Saves the settings if any changed and returns to the parent screen.
     */
    @Override
    public void method_25419() {
        if (changed != null) changed.save();
        // Cleared so that closing again without a new flip does not rewrite the file.
        changed = null;
        field_22787.method_1507(parent);
    }
}
