/*
 * Keeps every setting in a typed holder with a default, registered under its key in one of three
 * insertion-ordered maps. load reads the properties file and sets each holder from the file or
 * from its default. It also gives each holder a save action that rewrites the whole file from all
 * three maps, and it writes a missing file at once. Readers go through getBool, getInt and
 * getDouble, which return the caller's fallback for an unregistered key, so a mistyped key quietly
 * yields the fallback. Nothing comes from disk until load runs.
 */
package com.torvirio.demoncore.config;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.core.ConfigBoolean;
import com.torvirio.demoncore.core.ConfigDouble;
import com.torvirio.demoncore.core.ConfigInt;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

/**
 * DemonCoreConfig — the mod's settings, kept in demoncore.properties in the config folder.
 */
public final class DemonCoreConfig {

    private DemonCoreConfig() {}

    public static final String ENABLED = "enabled";
    public static final String DEBUG = "debug";
    public static final String VULCAN_MODE = "vulcanMode";
    public static final String CHUNK_LOADING_ENABLED = "chunkLoading";
    public static final String RENDER_OPTIMIZATION = "renderOptimization";
    public static final String CHUNK_RENDER_BUDGET_ENABLED = "chunkRenderBudget";
    public static final String ADAPTIVE_QUALITY = "adaptiveQuality";
    public static final String MAX_QUEUED_TICKETS = "maxQueuedTickets";
    public static final String LOD_FULL_DISTANCE = "lodFullDistance";
    public static final String LOD_SIMPLE_DISTANCE = "lodSimpleDistance";
    public static final String LOD_BILLBOARD_DISTANCE = "lodBillboardDistance";
    public static final String MESH_BUDGET_MS = "meshBudgetMs";

    private static final String FILE_NAME = "demoncore.properties";

    // Insertion order is the order of the file and of the config screen.
    private static final Map<String, ConfigBoolean> BOOLEANS = new LinkedHashMap<>();
    private static final Map<String, ConfigInt> INTS = new LinkedHashMap<>();
    private static final Map<String, ConfigDouble> DOUBLES = new LinkedHashMap<>();

    static {
        // Defaults live in each holder's constructor and load reads them back through getDefault.
        // A setting added here goes into the file, and a boolean one also goes onto the config
        // screen.
        BOOLEANS.put(ENABLED, new ConfigBoolean(true));
        BOOLEANS.put(DEBUG, new ConfigBoolean(false));
        BOOLEANS.put(VULCAN_MODE, new ConfigBoolean(false));
        BOOLEANS.put(CHUNK_LOADING_ENABLED, new ConfigBoolean(true));
        BOOLEANS.put(RENDER_OPTIMIZATION, new ConfigBoolean(true));
        BOOLEANS.put(CHUNK_RENDER_BUDGET_ENABLED, new ConfigBoolean(true));
        BOOLEANS.put(ADAPTIVE_QUALITY, new ConfigBoolean(true));
        INTS.put(MAX_QUEUED_TICKETS, new ConfigInt(4096));
        INTS.put(LOD_FULL_DISTANCE, new ConfigInt(4));
        INTS.put(LOD_SIMPLE_DISTANCE, new ConfigInt(16));
        INTS.put(LOD_BILLBOARD_DISTANCE, new ConfigInt(32));
        DOUBLES.put(MESH_BUDGET_MS, new ConfigDouble(2.0));
    }

    /**
     * Reads the file, or writes it with the defaults when it is missing. A value that doesn't parse
     * keeps its default. Every holder's save action writes the file.
     */
    public static void load() {
        Path file = getFile();
        Properties props = new Properties();
        // Recorded before reading, so load writes the file only when it was missing. An existing
        // file that fails to read is left as it is, and the defaults are used.
        boolean exists = Files.exists(file);
        if (exists) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                DemonCore.LOGGER.error("Could not read {}, using defaults", file, e);
            }
        }
        BOOLEANS.forEach((key, holder) -> {
            // Every key is set again on each load, so a key deleted from the file goes back to its
            // default instead of keeping its last value.
            holder.set(parse(props, key, holder.getDefault(), DemonCoreConfig::parseBoolean));
            holder.setSaveAction(DemonCoreConfig::save);
        });
        INTS.forEach((key, holder) -> {
            holder.set(parse(props, key, holder.getDefault(), Integer::valueOf));
            holder.setSaveAction(DemonCoreConfig::save);
        });
        DOUBLES.forEach((key, holder) -> {
            holder.set(parse(props, key, holder.getDefault(), Double::valueOf));
            holder.setSaveAction(DemonCoreConfig::save);
        });
        // Written after all holders are set, so the new file holds the defaults in map order.
        if (!exists) save();
    }

    private static <T> T parse(Properties props, String key, T fallback, Function<String, T> parser) {
        String raw = props.getProperty(key);
        // A key missing from the file, or an unreadable file that left props empty, keeps the
        // fallback without a warning.
        if (raw == null) return fallback;
        try {
            // The value is trimmed first, so "12 " with a trailing space parses as 12.
            // Integer.valueOf and Double.valueOf throw NumberFormatException, which is an
            // IllegalArgumentException, so bad numbers end up in the catch.
            return parser.apply(raw.trim());
        } catch (IllegalArgumentException e) {
            DemonCore.LOGGER.warn("Config value {}={} doesn't parse, keeping {}", key, raw, fallback);
            return fallback;
        }
    }

    private static Boolean parseBoolean(String raw) {
        // Boolean.valueOf alone would turn any other text into false; rejecting it here makes a
        // value such as "yes" keep the default instead.
        if (!raw.equalsIgnoreCase("true") && !raw.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException(raw);
        }
        return Boolean.valueOf(raw);
    }

    /**
     * Synchronized so two saves never write the file at the same time. The text is rebuilt from
     * the current values of all holders, so any single save captures every setting.
     */
    private static synchronized void save() {
        StringBuilder text = new StringBuilder("# DemonCore settings\n");
        BOOLEANS.forEach((key, holder) -> text.append(key).append('=').append(holder.get()).append('\n'));
        INTS.forEach((key, holder) -> text.append(key).append('=').append(holder.get()).append('\n'));
        DOUBLES.forEach((key, holder) -> text.append(key).append('=').append(holder.get()).append('\n'));
        Path file = getFile();
        try {
            // Creates the config folder if it is missing. If writing fails, the settings stay in
            // memory and only an error is logged.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            DemonCore.LOGGER.error("Could not write {}", file, e);
        }
    }

    private static Path getFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Returns the boolean setting under key, or fallback for an unknown key.
     */
    public static boolean getBool(String key, boolean fallback) {
        ConfigBoolean holder = BOOLEANS.get(key);
        return holder != null ? holder.get() : fallback;
    }

    /**
     * Returns the int setting under key, or fallback for an unknown key.
     */
    public static int getInt(String key, int fallback) {
        ConfigInt holder = INTS.get(key);
        return holder != null ? holder.get() : fallback;
    }

    /**
     * Returns the double setting under key, or fallback for an unknown key.
     */
    public static double getDouble(String key, double fallback) {
        ConfigDouble holder = DOUBLES.get(key);
        return holder != null ? holder.get() : fallback;
    }

    /**
     * Returns the boolean settings by key, in file order, for the config screen.
     */
    public static Map<String, ConfigBoolean> getBooleans() {
        // A read-only view: callers can flip the holders but cannot add or remove keys.
        return Collections.unmodifiableMap(BOOLEANS);
    }

    /**
     * Whether the mod's chunk work runs at all.
     */
    public static boolean isEnabled() {
        return getBool(ENABLED, true);
    }

    /**
     * Whether debug logging and the overlay are on.
     */
    public static boolean isDebug() {
        return getBool(DEBUG, false);
    }

    /**
     * Whether Vulcan mode (render budget equal to the whole view distance) is on.
     */
    public static boolean isVulcanMode() {
        return getBool(VULCAN_MODE, false);
    }
}
