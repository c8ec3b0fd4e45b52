package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.DemonCore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All-in-one emergency chunk loading protection system.
 * Detects server overload and throttles chunk loading,
 * then gradually recovers when TPS improves.
 * 
 * Implements graceful degradation - reduces functionality under load.
 */
public class EmergencyChunkProtection {
    
    // ===== THRESHOLDS =====
    private static final double TPS_CRITICAL = 10.0;    // Server struggling
    private static final double TPS_WARNING = 15.0;     // Getting slower
    private static final double TPS_HEALTHY = 18.0;     // Normal operation
    
    private static final double MSPT_CRITICAL = 100.0;  // 10 TPS equivalent
    private static final double MSPT_WARNING = 60.0;    // 16-17 TPS equivalent
    private static final double MSPT_HEALTHY = 45.0;
    
    // ===== STATE =====
    private static volatile boolean emergencyHalt = false;
    private static volatile long emergencyStartTick = 0;
    private static volatile int emergencyDuration = 0;
    
    // Per-entity throttling
    private static final Map<UUID, ThrottleState> entityThrottle = new ConcurrentHashMap<>();
    
    // Performance history for smooth decisions
    private static final int SAMPLE_SIZE = 10;
    private static final double[] tpsSamples = new double[SAMPLE_SIZE];
    private static final double[] msptSamples = new double[SAMPLE_SIZE];
    private static int sampleIndex = 0;
    private static long lastSampleTick = 0;
    
    /**
     * Per-entity chunk loading throttle state.
     */
    private static class ThrottleState {
        int consecutiveHighSpeed = 0;
        int throttleLevel = 0;           // 0=normal, 1=light, 2=medium, 3=heavy
        long lastThrottleTick = 0;
        double lastSpeed = 0;
    }
    
    /**
     * Update server performance metrics.
     * Samples are taken at most once every 5 ticks.
     */
    public static void samplePerformance(long currentTick, double currentTPS, double currentMSPT) {
        // Samples closer than 5 ticks apart are dropped, so the 10-slot ring covers at least the
        // last 50 ticks. After reset() sets lastSampleTick to 0, a tick lower than the previous
        // one gives a negative gap and is skipped as well.
        if (currentTick - lastSampleTick < 5) {
            return;
        }
        lastSampleTick = currentTick;
        
        // Store samples
        tpsSamples[sampleIndex] = currentTPS;
        msptSamples[sampleIndex] = currentMSPT;
        // Ring buffer: slot 9 wraps to 0, so the oldest sample is overwritten.
        sampleIndex = (sampleIndex + 1) % SAMPLE_SIZE;
        
        // Calculate averages
        double avgTPS = getAverageTPS();
        double avgMSPT = getAverageMSPT();
        
        // Check for emergency
        if (avgTPS < TPS_CRITICAL || avgMSPT > MSPT_CRITICAL) {
            if (!emergencyHalt) {
                emergencyHalt = true;
                emergencyStartTick = currentTick;
                // 100 ticks is 5 seconds at 20 ticks per second. The halt is measured from
                // emergencyStartTick.
                emergencyDuration = 100; // 5 seconds minimum
                
                DemonCore.LOGGER.warn(
                    "EMERGENCY: Server TPS critical ({} TPS, {} MSPT) - HALTING chunk loading for 5 seconds!",
                    String.format("%.1f", avgTPS), String.format("%.1f", avgMSPT)
                );
            }
        } else if (emergencyHalt) {
            // Check if we can resume
            if (currentTick - emergencyStartTick > emergencyDuration) {
                if (avgTPS > TPS_HEALTHY && avgMSPT < MSPT_HEALTHY) {
                    emergencyHalt = false;
                    DemonCore.LOGGER.info(
                        "Server recovered (TPS: {}, MSPT: {}) - resuming chunk loading",
                        String.format("%.1f", avgTPS), String.format("%.1f", avgMSPT)
                    );
                } else {
                    // Still struggling - extend emergency
                    emergencyDuration += 40; // +2 seconds
                    DemonCore.LOGGER.warn("Server still struggling - extending emergency halt by 2 seconds");
                }
            }
        }
    }
    
    /**
     * Check if chunk loading should be allowed for an entity.
     * Implements graduated throttling based on server health.
     * 
     * @param entityId Entity UUID
     * @param speed Current entity speed
     * @param currentTick Current game tick
     * @return true if chunk loading is allowed
     */
    public static boolean allowChunkLoading(UUID entityId, double speed, long currentTick) {
        // ===== EMERGENCY HALT =====
        if (emergencyHalt) {
            // Returns before computeIfAbsent, so no state is created while halted.
            return false;
        }
        
        // Get or create throttle state
        ThrottleState state = entityThrottle.computeIfAbsent(entityId, k -> new ThrottleState());
        
        // ===== CHECK SERVER HEALTH =====
        double avgTPS = getAverageTPS();
        double avgMSPT = getAverageMSPT();
        
        // Determine throttle level
        if (avgTPS < TPS_WARNING || avgMSPT > MSPT_WARNING) {
            // Server struggling - increase throttling
            state.lastThrottleTick = currentTick;
            if (speed > 100) {
                // Slower calls leave this count unchanged. It only falls in the healthy branch.
                // The 6th, 11th and 21st high-speed call under load reach levels 1, 2 and 3.
                state.consecutiveHighSpeed++;
                if (state.consecutiveHighSpeed > 20) {
                    state.throttleLevel = 3; // Heavy throttle
                } else if (state.consecutiveHighSpeed > 10) {
                    state.throttleLevel = 2; // Medium throttle
                } else if (state.consecutiveHighSpeed > 5) {
                    state.throttleLevel = 1; // Light throttle
                }
            }
        } else if (avgTPS > TPS_HEALTHY && avgMSPT < MSPT_HEALTHY) {
            // Server healthy - reduce throttling gradually
            if (currentTick - state.lastThrottleTick > 60) {
                // lastThrottleTick marks the last call under load or the last decay, so one level
                // drops each time more than 60 healthy ticks have passed. Between the warning and
                // healthy bands, neither branch runs and the level is held.
                state.throttleLevel = Math.max(0, state.throttleLevel - 1);
                state.consecutiveHighSpeed = Math.max(0, state.consecutiveHighSpeed - 5);
                state.lastThrottleTick = currentTick;
            }
        }
        
        // Update state
        state.lastSpeed = speed;
        
        // ===== APPLY THROTTLE =====
        switch (state.throttleLevel) {
            // Gating uses the shared tick, so all entities at one level pass on the same ticks.
            // Level 1 passes half of them, level 2 a quarter, level 3 an eighth. Only 0 to 3 are
            // ever stored.
            case 0:
                return true; // Normal - no throttle
            case 1:
                return (currentTick % 2 == 0); // Light: every 2 ticks
            case 2:
                return (currentTick % 4 == 0); // Medium: every 4 ticks
            case 3:
                return (currentTick % 8 == 0); // Heavy: every 8 ticks
            default:
                return false;
        }
    }
    
    /**
     * Get recommended chunk loading budget multiplier based on server health.
     * Returns 0.0-1.0 where 1.0 = full budget, 0.0 = no new chunks.
     */
    public static double getChunkBudgetMultiplier() {
        if (emergencyHalt) {
            return 0.0; // No new chunks during emergency
        }
        
        double avgTPS = getAverageTPS();
        double avgMSPT = getAverageMSPT();
        
        if (avgTPS < TPS_CRITICAL || avgMSPT > MSPT_CRITICAL) {
            return 0.1; // Minimal budget
        } else if (avgTPS < TPS_WARNING || avgMSPT > MSPT_WARNING) {
            // Warning band gives 0.1 to 0.5. Example: 12.5 TPS and 50 MSPT give tps 0.5 and mspt
            // 1.25, min 0.5, times 0.5 = 0.25.
            double tpsFactor = (avgTPS - TPS_CRITICAL) / (TPS_WARNING - TPS_CRITICAL);
            double msptFactor = (MSPT_CRITICAL - avgMSPT) / (MSPT_CRITICAL - MSPT_WARNING);
            return Math.max(0.1, Math.min(tpsFactor, msptFactor) * 0.5);
        } else if (avgTPS < TPS_HEALTHY || avgMSPT > MSPT_HEALTHY) {
            // Gives 0.5 up to below 0.9. Example: 16.5 TPS and 40 MSPT give 0.5 and 1.33, so 0.5 +
            // 0.2 = 0.7. The jump to 1.0 only happens past both healthy thresholds.
            double tpsFactor = (avgTPS - TPS_WARNING) / (TPS_HEALTHY - TPS_WARNING);
            double msptFactor = (MSPT_WARNING - avgMSPT) / (MSPT_WARNING - MSPT_HEALTHY);
            return 0.5 + Math.max(0.0, Math.min(tpsFactor, msptFactor) * 0.4);
        }
        
        return 1.0; // Full budget
    }
    
    /**
     * Calculate average TPS from samples.
     */
    private static double getAverageTPS() {
        double sum = 0;
        int count = 0;
        for (double sample : tpsSamples) {
            // Slots that are zero or negative are ignored. Before the first sample every slot is
            // zero, so the 20.0 default applies.
            if (sample > 0) {
                sum += sample;
                count++;
            }
        }
        return count > 0 ? sum / count : 20.0;
    }
    
    /**
     * Calculate average MSPT from samples.
     */
    private static double getAverageMSPT() {
        double sum = 0;
        int count = 0;
        for (double sample : msptSamples) {
            if (sample > 0) {
                sum += sample;
                count++;
            }
        }
        // The 50.0 default is above MSPT_HEALTHY, so with no samples the budget stays below 1.0
        // and throttles never decay.
        return count > 0 ? sum / count : 50.0;
    }
    
    /**
     * Get current protection status for debugging.
     */
    public static String getStatus() {
        double avgTPS = getAverageTPS();
        double avgMSPT = getAverageMSPT();
        double multiplier = getChunkBudgetMultiplier();
        
        String status;
        if (emergencyHalt) {
            status = "EMERGENCY HALT";
        } else if (avgTPS < TPS_WARNING) {
            // Only TPS is checked here, so a high MSPT can show NORMAL with a reduced budget.
            status = "THROTTLED";
        } else {
            status = "NORMAL";
        }
        
        return String.format(
            "Protection: %s | TPS: %.1f | MSPT: %.1fms | Budget: %.0f%%",
            status, avgTPS, avgMSPT, multiplier * 100
        );
    }
    
    /**
     * Check if emergency halt is active.
     */
    public static boolean isEmergencyHalt() {
        return emergencyHalt;
    }
    
    /**
     * Get throttle level for an entity.
     */
    public static int getThrottleLevel(UUID entityId) {
        ThrottleState state = entityThrottle.get(entityId);
        // Entities never seen by allowChunkLoading report level 0.
        return state != null ? state.throttleLevel : 0;
    }
    
    /**
     * Clean up entity state when it despawns.
     */
    public static void cleanup(UUID entityId) {
        entityThrottle.remove(entityId);
    }
    
    /**
     * Reset all protection state (for server restart).
     */
    public static void reset() {
        emergencyHalt = false;
        emergencyStartTick = 0;
        emergencyDuration = 0;
        entityThrottle.clear();
        sampleIndex = 0;
        lastSampleTick = 0;
        for (int i = 0; i < SAMPLE_SIZE; i++) {
            // The seeds are positive, so they count in the averages until 10 new samples replace
            // them.
            tpsSamples[i] = 20.0;
            msptSamples[i] = 50.0;
        }
    }
}
