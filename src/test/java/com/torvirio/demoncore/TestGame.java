/*
 * Starts one GameHost over a new temporary config directory the first time the class is used, and
 * shares both through static fields, so every test class drives the same game and the same
 * demoncore.properties.
 */
package com.torvirio.demoncore;

import com.torvirio.demoncore.config.DemonCoreConfig;

import host.GameHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * One game started for all tests, as the stand-in events keep their listeners for the whole JVM.
 */
public final class TestGame {

    public static final Path CONFIG_DIR;
    public static final GameHost HOST;

    static {
        try {
            CONFIG_DIR = Files.createTempDirectory("demoncore-test");
            HOST = new GameHost(CONFIG_DIR);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped;
            // every later use of TestGame in the same JVM then fails as well.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {}

    /**
     * Writes demoncore.properties with these lines (none: all defaults) and loads it.
     */
    public static void loadConfig(String... lines) throws IOException {
        // With no open options, Files.write creates or truncates the file, so lines from an
        // earlier call never carry over; no lines leave an empty file.
        Files.write(CONFIG_DIR.resolve("demoncore.properties"), List.of(lines));
        DemonCoreConfig.load();
    }

    /**
     * Polls for up to 5 seconds until the condition holds; returns whether it did.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(10);
        }
        return true;
    }
}
