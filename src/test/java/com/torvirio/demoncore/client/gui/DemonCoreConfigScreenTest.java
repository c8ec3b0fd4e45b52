/*
 * Drives the config screen as a player would: opens it through DemonCoreModMenu's factory, presses
 * the debug toggle and the last button, and checks the setting in memory and in
 * demoncore.properties; the second test feeds values that do not parse.
 */
package com.torvirio.demoncore.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirio.demoncore.TestGame;
import com.torvirio.demoncore.config.DemonCoreConfig;
import com.torvirio.demoncore.fabric.DemonCoreModMenu;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DemonCoreConfigScreenTest {

    /**
     * Writes an empty file, so the debug=true saved by the first test does not reach other tests.
     */
    @AfterEach
    void defaults() throws Exception {
        TestGame.loadConfig();
    }

    @Test
    void pressingFlipsASettingAndDoneWritesTheFile() throws Exception {
        TestGame.loadConfig();
        class_310 client = class_310.method_1551();
        client.method_1507(new DemonCoreModMenu().getModConfigScreenFactory().create(null));
        List<class_4185> buttons = client.currentScreen.buttons();
        class_4185 debug = buttons.stream()
            .filter(b -> b.method_25369().toString().startsWith("debug:")).findFirst().orElseThrow();
        assertEquals("debug: OFF", debug.method_25369().toString());

        // A press changes the setting in memory at once and relabels the button.
        debug.press();
        assertTrue(DemonCoreConfig.isDebug());
        assertEquals("debug: ON", debug.method_25369().toString());

        // The last button is the done button: it closes the screen and saves.
        buttons.get(buttons.size() - 1).press();
        assertNull(client.currentScreen);
        assertTrue(Files.readString(TestGame.CONFIG_DIR.resolve("demoncore.properties")).contains("debug=true"));
        // Clearing the flag in memory and reloading brings debug back to true, so load reads the
        // saved file rather than keeping what is in memory.
        DemonCoreConfig.getBooleans().get(DemonCoreConfig.DEBUG).set(false);
        DemonCoreConfig.load();
        assertTrue(DemonCoreConfig.isDebug());
    }

    @Test
    void valuesThatDoNotParseKeepTheirDefaults() throws Exception {
        TestGame.loadConfig("lodFullDistance=four", "vulcanMode=yes", "meshBudgetMs=3.5");
        // The -1 fallbacks never come back: the unreadable int gives its default 4 and "yes" gives
        // false, while 3.5 parses.
        assertEquals(4, DemonCoreConfig.getInt(DemonCoreConfig.LOD_FULL_DISTANCE, -1));
        assertFalse(DemonCoreConfig.isVulcanMode());
        assertEquals(3.5, DemonCoreConfig.getDouble(DemonCoreConfig.MESH_BUDGET_MS, -1));
    }
}
