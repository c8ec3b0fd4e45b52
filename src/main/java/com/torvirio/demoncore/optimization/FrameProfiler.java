/*
 * onFrame runs once per rendered frame and keeps an exponential moving average of the time between
 * frames. getFps and getQuality compute their results from that average whenever they are called.
 */
package com.torvirio.demoncore.optimization;

/**
 * FrameProfiler — measures rendered frames: the smoothed time between frames, and a quality
 * factor that the render budget scales by.
 */
public final class FrameProfiler {

    private FrameProfiler() {}

    /** At or above this frame rate the quality is full. */
    private static final double TARGET_FPS = 60.0;
    /** Weight of the newest frame in the moving average. */
    private static final double SMOOTHING = 0.1;

    /**
     * 0 means no frame has been recorded yet, so the first onFrame only stores the time.
     */
    private static long lastFrameNs = 0;
    private static double avgFrameMs = 0;
    private static long frameCount = 0;

    /**
     * Records the end of a rendered frame.
     */
    public static void onFrame() {
        long now = System.nanoTime();
        if (lastFrameNs != 0) {
            double frameMs = (now - lastFrameNs) / 1_000_000.0;
            // Example: an average of 20 ms and a 30 ms frame give 20 + 10·0.1 = 21 ms; a zero
            // average takes the first gap as it is.
            avgFrameMs = avgFrameMs == 0 ? frameMs : avgFrameMs + (frameMs - avgFrameMs) * SMOOTHING;
        }
        lastFrameNs = now;
        frameCount++;
    }

    /**
     * Frames per second from the smoothed frame time; 0 until two frames were recorded.
     */
    public static double getFps() {
        return avgFrameMs > 0 ? 1000.0 / avgFrameMs : 0;
    }

    /**
     * Quality in 0..1: 1 at or above the target frame rate, falling in proportion below it.
     */
    public static double getQuality() {
        // Example: 45 fps gives 0.75, and 75 fps is capped at 1.
        return Math.min(1.0, getFps() / TARGET_FPS);
    }

    /**
     * Number of frames recorded since the last reset.
     */
    public static long getFrameCount() {
        return frameCount;
    }

    /**
     * Forgets every measurement.
     */
    public static void reset() {
        lastFrameNs = 0;
        avgFrameMs = 0;
        frameCount = 0;
    }
}
