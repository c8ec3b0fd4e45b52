/*
 * Supplies Mod Menu with the mod's config screen. Each time the factory is called, it builds a new
 * DemonCoreConfigScreen, passing in the parent screen it receives.
 */
package com.torvirio.demoncore.fabric;

import com.torvirio.demoncore.client.gui.DemonCoreConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.class_437;

/**
 * ModMenu integration — provides config screen factory.
 */
public class DemonCoreModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return (class_437 parent) -> new DemonCoreConfigScreen(parent);
    }
}
