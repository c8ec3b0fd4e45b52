package com.torvirio.demoncore.optimization;

import com.torvirio.demoncore.config.DemonCoreConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * ChunkRenderBudgetSystem — Limits the number of chunks
 * submitted for rendering per frame to prevent frame spikes.
 *
 * Works by tracking how many chunks have been rendered this frame
 * and deferring additional chunks when a budget is exceeded.
 * Deferred chunks are marked as "deferred" in the chunk state map.
 *
 * Budget scales dynamically:
 * - Sustained high FPS (>240): increase budget (render more chunks)
 * - Sustained low FPS (<120): decrease budget (render fewer chunks)
 * - Vulcan mode: budget equals the full render distance
 */
public final class ChunkRenderBudgetSystem {

    private ChunkRenderBudgetSystem() {}

    // ── State ──
    /**
     * 0 until onFrameStart resolves it or reset sets 16.
     */
    private static int activeBudget;
    private static int renderedThisFrame = 0;
    private static int deferredThisFrame = 0;
    private static long totalRendered = 0;
    private static long totalDeferred = 0;
    private static long frameId = 0;

    // Camera position (updated each frame)
    private static double cameraX, cameraZ;
    private static double forwardX, forwardZ;

    // Chunk tracking: key = chunk long, value = state
    private static final Long2ByteOpenHashMap chunkRenderState = new Long2ByteOpenHashMap(2048);
    /**
     * A missing key reads back as the map's default 0, which is STATE_UNSEEN.
     */
    private static final byte STATE_UNSEEN = 0;
    private static final byte STATE_RENDERING = 1;
    private static final byte STATE_DEFERRED = 2;
    private static long lastCleanupFrame = 0;
    private static int consecutiveHighFPS = 0;
    private static int consecutiveLowFPS = 0;

    // ── Per-Frame Update ──

    public static void onFrameStart(long frame) {
        frameId = frame;
        renderedThisFrame = 0;
        deferredThisFrame = 0;

        class_310 mc = class_310.method_1551();
        // The early returns keep last frame's camera, forward vector and budget. The counters are
        // already zeroed and cleanup is skipped.
        if (mc == null || mc.field_1687 == null) return;

        class_1297 cam = mc.method_1560();
        if (cam == null) return;
        class_243 eye = cam.method_19538();
        cameraX = eye.field_1352;
        cameraZ = eye.field_1350;
        float yaw = cam.method_36454();
        // Yaw is negated, so yaw 0 gives forward (0, 1) and yaw 90 gives (-1, 0).
        double yawRad = Math.toRadians(-yaw);
        forwardX = Math.sin(yawRad);
        forwardZ = Math.cos(yawRad);

        activeBudget = resolveBudget();

        // Periodic cleanup of stale chunk state
        if (frameId - lastCleanupFrame > 200) {
            // All state is dropped after more than 200 frames, so a deferred mark lasts at most
            // about 201 frames.
            chunkRenderState.clear();
            lastCleanupFrame = frameId;
        }
    }

    public static void onFrameEnd() {
        totalRendered += renderedThisFrame;
        totalDeferred += deferredThisFrame;

        // Update consecutive frame rate trackers
        double fps = FrameProfiler.getFps();
        // Between 120 and 240 FPS, both streak counters decay by one per frame instead of
        // resetting.
        if (fps > 240) {
            consecutiveHighFPS++;
            consecutiveLowFPS = 0;
        } else if (fps < 120) {
            consecutiveLowFPS++;
            consecutiveHighFPS = 0;
        } else {
            consecutiveHighFPS = Math.max(0, consecutiveHighFPS - 1);
            consecutiveLowFPS = Math.max(0, consecutiveLowFPS - 1);
        }
    }

    // ── Core Decision Method ──

    /**
     * Determines whether a chunk should be rendered this frame.
     *
     * Priority rules:
     * 1. Chunks within 20 blocks horizontally: always render
     * 2. Chunks behind the camera: defer if over budget (not in Vulcan mode)
     * 3. Chunks beyond the budget radius: defer if over budget
     */
    public static boolean shouldRenderChunk(class_1923 pos) {
        if (!DemonCoreConfig.getBool(DemonCoreConfig.RENDER_OPTIMIZATION, true)) return true;
        if (!DemonCoreConfig.getBool(DemonCoreConfig.CHUNK_RENDER_BUDGET_ENABLED, true)) return true;

        // Always render chunk we're standing in
        double chunkCenterX = pos.field_9181 * 16.0 + 8.0;
        double chunkCenterZ = pos.field_9180 * 16.0 + 8.0;
        // Centers are index × 16 + 8, so index 2 gives 40.0. Distance is horizontal only.
        double dx = chunkCenterX - cameraX;
        double dz = chunkCenterZ - cameraZ;
        double xzDistSq = dx * dx + dz * dz;

        // Immediate vicinity (within 20 blocks horizontal)
        if (xzDistSq < 400.0) {
            // 400 is 20 squared. These chunks are counted even past the budget, so
            // renderedThisFrame can exceed activeBudget.
            renderedThisFrame++;
            chunkRenderState.put(pos.method_8324(), STATE_RENDERING);
            return true;
        }

        // Check if in front of camera
        double dot = dx * forwardX + dz * forwardZ;
        boolean behindCamera = dot < 0.0 && xzDistSq > 225.0; // behind and >15 blocks away

        // Behind camera: strict budget
        if (behindCamera && !DemonCoreConfig.isVulcanMode()) {
            // Allow a third more behind-camera chunks while FPS is consistently low
            int boost = consecutiveLowFPS > 3 ? activeBudget / 3 : 0;
            // Integer division: budget 10 gives boost 3, so the effective budget is 13.
            int effectiveBudget = activeBudget + boost;
            if (renderedThisFrame >= effectiveBudget) {
                // Defer this chunk to next frame
                long key = pos.method_8324();
                byte state = chunkRenderState.get(key);
                // A chunk already marked deferred returns false without counting again, so
                // deferredThisFrame counts new deferrals only.
                if (state != STATE_DEFERRED) {
                    chunkRenderState.put(key, STATE_DEFERRED);
                    deferredThisFrame++;
                }
                return false;
            }
        }

        // General budget check
        if (renderedThisFrame >= activeBudget) {
            // Over budget: defer only chunks beyond the budget radius
            // The radius is 16 blocks per budget unit. Budget 8 means 128 blocks, or 16384
            // squared. Nearer chunks still render when over budget.
            if (xzDistSq > (16.0 * activeBudget) * (16.0 * activeBudget)) {
                long key = pos.method_8324();
                byte state = chunkRenderState.get(key);
                if (state != STATE_DEFERRED) {
                    chunkRenderState.put(key, STATE_DEFERRED);
                    deferredThisFrame++;
                }
                return false;
            }
        }

        // Render this chunk
        renderedThisFrame++;
        // Rendering overwrites any earlier deferred mark for this chunk.
        chunkRenderState.put(pos.method_8324(), STATE_RENDERING);
        return true;
    }

    /**
     * Check if a chunk is currently marked as deferred.
     */
    public static boolean isChunkDeferred(class_1923 pos) {
        long key = pos.method_8324();
        return chunkRenderState.get(key) == STATE_DEFERRED;
    }

    // ── Budget Resolution ──

    private static int resolveBudget() {
        int renderDist = getRenderDistance();
        // Render distance 12 gives 6. The result is never below 4.
        int budget = Math.max(4, renderDist / 2);

        // Scale by FPS quality
        double quality = 1.0;
        if (DemonCoreConfig.getBool(DemonCoreConfig.ADAPTIVE_QUALITY, true)) {
            quality = FrameProfiler.getQuality();
            // The cast truncates. Budget 8 at quality 0.5 gives 8 × 0.7 = 5.6, so 5.
            budget = (int) Math.max(4, budget * (0.4 + 0.6 * quality));
        }

        // Adaptive adjustment
        if (consecutiveLowFPS > 5) {
            // Budget 8 drops to 6 after more than 5 low frames. Above 10 high frames it rises to
            // 10, capped at render distance.
            budget = (int) Math.max(4, budget * 0.75);
        } else if (consecutiveHighFPS > 10) {
            budget = (int) Math.min(renderDist, budget * 1.25);
        }

        // Vulcan: full budget
        if (DemonCoreConfig.isVulcanMode()) budget = renderDist;

        // Vulcan mode discards all the scaling above.
        return budget;
    }

    private static int getRenderDistance() {
        class_310 mc = class_310.method_1551();
        // Falls back to 16 when mc or field_1690 is null.
        if (mc == null || mc.field_1690 == null) return 16;
        return mc.field_1690.method_42503().method_41753();
    }

    // ── Statistics ──

    public static int getActiveBudget() { return activeBudget; }
    public static int getRenderedThisFrame() { return renderedThisFrame; }
    public static int getDeferredThisFrame() { return deferredThisFrame; }
    public static long getTotalRendered() { return totalRendered; }
    public static long getTotalDeferred() { return totalDeferred; }

    /**
     * frameId, lastCleanupFrame and the camera values are left as they are.
     */
    public static void reset() {
        chunkRenderState.clear();
        totalRendered = 0;
        totalDeferred = 0;
        renderedThisFrame = 0;
        deferredThisFrame = 0;
        activeBudget = 16;
        consecutiveHighFPS = 0;
        consecutiveLowFPS = 0;
    }

    public static String getStats() {
        long total = totalRendered + totalDeferred;
        // Guarded so that no frames yields 0% rather than dividing by zero.
        double deferRate = total == 0 ? 0 : 100.0 * totalDeferred / total;
        return String.format(
            "ChunkBudget: budget=%d | this frame: %d rendered, %d deferred | total: %d rendered, %d deferred (%.1f%%)",
            activeBudget, renderedThisFrame, deferredThisFrame,
            totalRendered, totalDeferred, deferRate
        );
    }
}
