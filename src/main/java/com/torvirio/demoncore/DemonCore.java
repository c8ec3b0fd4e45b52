/*
 * Holds one process-wide DemonCore, built by init, that owns the entity chunk loader and the
 * vehicle speed handler; other classes reach both through getInstance. getInstance returns null
 * until init has run, so a caller that comes earlier fails on the getter chain.
 */
package com.torvirio.demoncore;

import com.torvirio.demoncore.chunk.EntityChunkLoader;
import com.torvirio.demoncore.chunk.VehicleHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DemonCore — the mod's single instance, holding the server-side chunk systems.
 */
public final class DemonCore {

    public static final Logger LOGGER = LoggerFactory.getLogger("demoncore");

    /**
     * Set by init; a second init call replaces it, and with it both systems and all their tracked
     * state.
     */
    private static DemonCore instance;

    private final EntityChunkLoader chunkLoader = new EntityChunkLoader();
    private final VehicleHandler vehicleHandler = new VehicleHandler();

    private DemonCore() {}

    /**
     * Creates the single instance. Called once by the main entry point, after the config is loaded.
     */
    public static void init() {
        instance = new DemonCore();
        LOGGER.info("DemonCore started.");
    }

    /**
     * Returns the instance made by {@link #init()}.
     */
    public static DemonCore getInstance() {
        return instance;
    }

    /**
     * Returns the loader that asks for chunks around tracked entities.
     */
    public EntityChunkLoader getChunkLoader() {
        return chunkLoader;
    }

    /**
     * Returns the handler that measures entity and vehicle speeds.
     */
    public VehicleHandler getVehicleHandler() {
        return vehicleHandler;
    }
}
