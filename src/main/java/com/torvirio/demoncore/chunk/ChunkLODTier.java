package com.torvirio.demoncore.chunk;

/**
 * Voxel Chunk Progressive Loading - 3-tier LOD system
 *
 * Near (8³)    - Tam hassasiyet
 * Mid  (16³)   - Orta hassasiyet
 * Far  (32³)   - Düşük hassasiyet
 */
public enum ChunkLODTier {

    // Tier yapılandırması: chunk boyutu, update priority, görünen ad
    NEAR(8, 1.0, "yakın"),      // 8³
    MID(16, 0.75, "orta"),      // 16³
    FAR(32, 0.5, "uzak");       // 32³

    /**
     * Edge length in blocks; meshChunk expects an array of size³ entries.
     */
    private final int size;
    private final double updatePriority;
    private final String displayName;

    ChunkLODTier(int size, double updatePriority, String displayName) {
        this.size = size;
        this.updatePriority = updatePriority;
        this.displayName = displayName;
    }

    public int getSize() {
        return size;
    }

    public int getBlockCount() {
        // FAR gives 32 × 32 × 32 = 32768.
        return size * size * size;
    }

    public double getUpdatePriority() {
        return updatePriority;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Mesafeye göre uygun tier'ı seç
     *
     * @param distanceInChunks  chunk olarak mesafe
     * @return uygun LOD tier'ı
     */
    public static ChunkLODTier fromDistance(double distanceInChunks, int nearRadius, int midRadius) {
        // Bounds are inclusive: a distance equal to nearRadius is NEAR. If nearRadius exceeds
        // midRadius, MID is never returned.
        if (distanceInChunks <= nearRadius) return NEAR;
        if (distanceInChunks <= midRadius) return MID;
        return FAR;
    }

    /**
     * Mesh karmaşıklık oranı
     * NEAR için 1.0 (full), MID için 0.85, FAR için 0.6
     */
    public double getMeshComplexity() {
        // CPUMeshOptimizer turns these into merge limits at thresholds 0.9 and 0.8, so moving a
        // value across one of them changes the limit.
        return switch (this) {
            case NEAR -> 1.0;
            case MID -> 0.85;
            case FAR -> 0.6;
        };
    }

    /**
     * Face culling agresifliği
     * Higher = more aggressive culling
     */
    public double getCullingAggression() {
        // Only FAR exceeds the 0.9 threshold that shouldRenderFace checks.
        return switch (this) {
            case NEAR -> 0.5;   // Conservative culling
            case MID -> 0.75;   // More aggressive
            case FAR -> 1.0;    // Most aggressive
        };
    }

    /**
     * Skirt height - LOD transition smoothing
     */
    public int getSkirtHeight() {
        return switch (this) {
            case NEAR -> 2;
            case MID -> 4;
            case FAR -> 8;
        };
    }

    /**
     * Should update this tick?
     *
     * @param currentTick  game tick
     * @return güncellenmeli mi
     */
    public boolean shouldUpdateThisTick(long currentTick) {
        return switch (this) {
            case NEAR -> true;  // Every tick
            // MID runs on even ticks and FAR on multiples of 4: ticks 0, 4, 8.
            case MID -> (currentTick % 2) == 0;  // Every 2 ticks
            case FAR -> (currentTick % 4) == 0;  // Every 4 ticks
        };
    }

    /**
     * VBO buffer size çarpanı
     */
    public double getVBOSizeMultiplier() {
        return switch (this) {
            case NEAR -> 0.5;   // Küçük buffer
            case MID -> 1.0;    // Orta buffer
            case FAR -> 4.0;    // Büyük buffer
        };
    }
}
